package com.valtavia.core.partner

import com.valtavia.stubs.PartnerSiteStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DeviceLinkTest {
    private val site = PartnerSiteStub()
    private val api = site.start() + "api/"
    private val link = DeviceLinkClient(api.toHttpUrl())
    private val mac = "AA:BB:CC:DD:EE:01"
    private val key = "123 456"

    @AfterTest fun stop() = site.stop()

    /** What a person does to send a list to the device: one POST to the site. */
    private fun queue(change: String) {
        val request = Request.Builder().url("${api}devices/$mac/changes")
            .post(change.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    @Test
    fun queuedChangesArriveAndAcknowledgedOnesAreGone() = runBlocking {
        assertEquals(RegisterResult.Ok, link.register(mac, key, null))
        queue("""{"type":"upsert","id":"L1","name":"Sala","kind":"server","server":"http://panel.test/","username":"ana","password":"pw"}""")
        val upsert = SiteChange.Upsert("L1", "Sala", "server", null, "http://panel.test/", "ana", "pw")
        assertEquals(listOf<SiteChange>(upsert), link.changes(mac, key))

        link.acknowledge(mac, key, listOf(upsert))
        assertEquals(emptyList(), link.changes(mac, key))

        queue("""{"type":"delete","id":"L1"}""")
        val delete = link.changes(mac, key)!!.single()
        assertEquals(SiteChange.Delete("L1"), delete)
        link.acknowledge(mac, key, listOf(delete))
        assertEquals(emptyList(), link.changes(mac, key))
    }

    @Test
    fun aTakenMacIsRefusedToAnotherKeyAndAccessIsNeverGranted() = runBlocking {
        assertEquals(AccessResult.UnknownDevice, link.access(mac, key, emptyList(), DeviceInfo("Windows", "Linux", "1.0.0")))
        assertEquals(RegisterResult.Ok, link.register(mac, key, null))
        assertEquals(RegisterResult.MacTaken, link.register(mac, "654 321", null))
        assertEquals(null, link.changes(mac, "654 321"))
        assertEquals(AccessResult.Refused, link.access(mac, key, listOf("ABCD-1234"), DeviceInfo("Windows", "Linux", "1.0.0")))
    }
}
