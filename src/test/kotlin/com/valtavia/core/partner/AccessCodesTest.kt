package com.valtavia.core.partner

import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.stubs.IptvPanelStub
import com.valtavia.stubs.PartnerSiteStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

class AccessCodesTest {
    @Test
    fun aCodeListConnectsThroughThePartnersSecondServerWhenTheFirstFails() = runBlocking {
        val panel = IptvPanelStub()
        val site = PartnerSiteStub(panelUrl = panel.start())
        try {
            val found = AccessCodeClient((site.start() + "api/").toHttpUrl()).resolve("abcd-1234") as AccessCodeResult.Found
            val (first, second) = found.partner.servers
            val attempt = XtreamClient().authenticateAny(found.partner.servers, "demo", "demo")
            assertIs<AuthResult.Success>(attempt.result)
            assertEquals(second, attempt.server)
            // When no server accepts, the first server's failure is the one reported.
            assertEquals(first, XtreamClient().authenticateAny(found.partner.servers, "demo", "wrong").server)
        } finally {
            site.stop()
            panel.stop()
        }
    }

    @Test
    fun badUnknownDisabledAndUnreachableCodesGiveTheirMessages() = runBlocking {
        val site = PartnerSiteStub()
        val codes = AccessCodeClient((site.start() + "api/").toHttpUrl())
        try {
            assertEquals(AccessCodeResult.InvalidFormat, codes.resolve("AB!C-12"))
            assertEquals("Código de acesso inválido. Confira e digite de novo.", AccessCodeResult.InvalidFormat.message)
            assertEquals(AccessCodeResult.NotFound, codes.resolve("zzzz-0000"))
            assertEquals("Código de acesso não encontrado. Confira com o seu fornecedor.", AccessCodeResult.NotFound.message)
            assertEquals(AccessCodeResult.Disabled, codes.resolve(" velho-0001 "))
        } finally {
            site.stop()
        }
        assertEquals(AccessCodeResult.Unavailable, codes.resolve("ABCD-1234"))
    }
}
