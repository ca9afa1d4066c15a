/*
 * Runs DeviceLinkClient against a partner-site stub started with each test instance. A device is
 * unknown before it registers. A second key can neither claim its MAC nor read its changes, and
 * even the registered key is refused access.
 */
package com.valtavia.core.partner

import com.valtavia.stubs.PartnerSiteStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

class DeviceLinkTest {
    private val site = PartnerSiteStub()
    private val api = site.start() + "api/"
    private val link = DeviceLinkClient(api.toHttpUrl())
    private val mac = "AA:BB:CC:DD:EE:01"
    private val key = "123 456"

    @AfterTest fun stop() = site.stop()

    @Test
    fun aTakenMacIsRefusedToAnotherKeyAndAccessIsNeverGranted() = runBlocking {
        assertEquals(AccessResult.UnknownDevice, link.access(mac, key, emptyList(), DeviceInfo("Windows", "Linux", "1.0.0")))
        assertEquals(RegisterResult.Ok, link.register(mac, key, null))
        assertEquals(RegisterResult.MacTaken, link.register(mac, "654 321", null))
        // With the wrong key, the changes call gives null, not an empty list.
        assertEquals(null, link.changes(mac, "654 321"))
        assertEquals(AccessResult.Refused, link.access(mac, key, listOf("ABCD-1234"), DeviceInfo("Windows", "Linux", "1.0.0")))
    }
}
