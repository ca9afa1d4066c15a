/*
 * Checks AccessCodeClient.resolve against the partner-site stub. A malformed code, an unknown code
 * and a disabled code each map to their own result, and two of those results carry fixed
 * Portuguese messages. Once the stub stops, resolving a well-formed code gives Unavailable.
 */
package com.valtavia.core.partner

import com.valtavia.stubs.PartnerSiteStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

class AccessCodesTest {
    @Test
    fun badUnknownDisabledAndUnreachableCodesGiveTheirMessages() = runBlocking {
        val site = PartnerSiteStub()
        val codes = AccessCodeClient((site.start() + "api/").toHttpUrl())
        try {
            assertEquals(AccessCodeResult.InvalidFormat, codes.resolve("AB!C-12"))
            assertEquals("Código de acesso inválido. Confira e digite de novo.", AccessCodeResult.InvalidFormat.message)
            assertEquals(AccessCodeResult.NotFound, codes.resolve("zzzz-0000"))
            assertEquals("Código de acesso não encontrado. Confira com o seu fornecedor.", AccessCodeResult.NotFound.message)
            // Surrounding spaces and lower case still reach the disabled code.
            assertEquals(AccessCodeResult.Disabled, codes.resolve(" velho-0001 "))
        } finally {
            site.stop()
        }
        assertEquals(AccessCodeResult.Unavailable, codes.resolve("ABCD-1234"))
    }
}
