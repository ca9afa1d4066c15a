package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.SiteChange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(
    private val settings: AppSettings,
    private val siteLink: DeviceLinkClient?,
    private val siteMutex: Mutex,
    private val _deviceIdentity: MutableStateFlow<DeviceIdentity?>,
    private val deviceIdentity: StateFlow<DeviceIdentity?>
) : ViewModel() {

    /**
     * Pull the changes the site has queued, apply each change to the local cache,
     * then acknowledge only the ones that were actually handled.
     */
    suspend fun syncFromSite(): Unit = siteMutex.withLock {
        // With no site link configured, sync does nothing.
        val link = siteLink ?: return
        if (!ensureRegistered()) return
        // Falls back to the stored identity when the in-memory flow is still null.
        val identity = _deviceIdentity.value ?: settings.deviceIdentity()
        val deviceId = identity.deviceId
        val key = identity.deviceKey

        val changes = link.changes(deviceId, key) ?: return
        // An empty batch returns early, so acknowledge is never called with nothing.
        if (changes.isEmpty()) return

        val handled = mutableListOf<SiteChange>()
        for (change in changes) {
            if (applySiteChange(change)) handled += change
        }
        // Changes whose apply returned false are left out, so only handled ones are acknowledged.
        link.acknowledge(deviceId, key, handled)
    }
}
