/*
 * Checks how LicenseStore turns a saved AccessInfo into a LicenseState that is kept in a
 * properties file. A trial that ends in the future yields a day count. An ended one yields Locked,
 * both in the store that saved it and in a fresh store over the same file. After the partner site
 * refuses access, refresh must leave the stored Locked state untouched.
 */
package com.valtavia.app.data

import com.valtavia.app.platform.FilePrefs
import com.valtavia.core.partner.Access
import com.valtavia.core.partner.AccessInfo
import com.valtavia.core.partner.AccessResult
import com.valtavia.core.partner.DeviceInfo
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.RegisterResult
import com.valtavia.stubs.PartnerSiteStub
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

class LicenseStoreTest {
    private val day = 86_400_000L
    private val prefs = File(createTempDirectory().toFile(), "license.properties")

    @Test
    fun aStoredTrialShowsItsDaysLeftAndAnEndedOneLocks() {
        val store = LicenseStore(FilePrefs(prefs))
        assertEquals(LicenseState.Open(null), store.state.value)

        // This trial ends three days minus one minute from now, and trialDaysLeft still gives 3.
        // So a partial day is not dropped: about 2.999 days counts as 3.
        val trial = AccessInfo(Access.Trial, System.currentTimeMillis() + 3 * day - 60_000, null, null)
        store.save(trial)
        assertEquals(3, LicenseStore.trialDaysLeft(store.state.value))

        val ended = trial.copy(trialEndsAt = System.currentTimeMillis() - 1)
        store.save(ended)
        // A new start reads what was stored.
        assertEquals(LicenseState.Locked(ended), LicenseStore(FilePrefs(prefs)).state.value)
        // No day count is given once the state is Locked.
        assertEquals(null, LicenseStore.trialDaysLeft(store.state.value))
    }

    @Test
    fun aRefusedAccessLeavesTheStoredStateAsItWas() = runBlocking {
        val store = LicenseStore(FilePrefs(prefs))
        val ended = AccessInfo(Access.Trial, System.currentTimeMillis() - day, null, null)
        store.save(ended)

        val site = PartnerSiteStub()
        val link = DeviceLinkClient((site.start() + "api/").toHttpUrl())
        try {
            assertEquals(RegisterResult.Ok, link.register("AA:BB:CC:DD:EE:02", "111 222", null))
            val result = link.access("AA:BB:CC:DD:EE:02", "111 222", emptyList(), DeviceInfo("Windows", null, "1.0.0"))
            assertEquals(AccessResult.Refused, result)
        } finally {
            site.stop()
        }
        // What the app does with any answer but Ok.
        store.refresh()
        assertEquals(LicenseState.Locked(ended), store.state.value)
    }
}
