package com.valtavia.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.LicenseStore
import com.valtavia.core.partner.AccessResult
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.xtream.XtreamClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(
    application: Application,
    val client: XtreamClient,
    private val siteLink: DeviceLinkClient?,
) : ViewModel() {
    private val settings = AppSettings(application)
    private val licenseStore = LicenseStore(application)
    /**
     * Mutex is not reentrant, so code running under this lock must never call checkLicense again.
     */
    private val licenseMutex = Mutex()
    private val _deviceIdentity = MutableStateFlow<DeviceIdentity?>(null)
    val deviceIdentity: StateFlow<DeviceIdentity?> = _deviceIdentity

    /** License check against the site. Returns `false` when no site is configured,
     *  registration fails or the site grants no license; the local license state is
     *  then refreshed. An unknown device is registered again once and asked a second
     *  time. Runs under [licenseMutex] so concurrent checks and the re-registration
     *  do not interleave. */
    suspend fun checkLicense(): Boolean = licenseMutex.withLock {
        // With no site configured this returns before touching licenseStore, so no refresh
        // happens.
        val link = siteLink ?: return false
        if (!ensureRegistered()) { licenseStore.refresh(); return false }
        // Falls back to the stored identity while the flow is still null.
        val ident = _deviceIdentity.value ?: settings.deviceIdentity()
        var r = link.access(ident.deviceId, ident.deviceKey, partnerCodes(), deviceInfo())
        // At most one retry, and only when forced re-registration succeeded.
        if (r == AccessResult.UnknownDevice && ensureRegistered(force = true)) {
            r = link.access(ident.deviceId, ident.deviceKey, partnerCodes(), deviceInfo())
        }
        val ok = (r as? AccessResult.Ok)?.info
        // Any result other than Ok only refreshes the stored license and saves nothing.
        if (ok == null) { licenseStore.refresh(); return false }
        licenseStore.save(ok)
        return true
    }

    private fun startLicenseChecks() {
        if (siteLink == null) return    // no site configured
        // Check every 6 hours after a success, every minute after a failure.
        viewModelScope.launch {
            // The first check runs at once; the delay applies only between later checks.
            var ok = checkLicense()
            while (true) {
                // 21,600,000 ms = 6 × 60 × 60 × 1000.
                delay(if (ok) 21_600_000L else 60_000L)
                ok = checkLicense()
            }
        }
        // Re-evaluate the stored license locally once a minute, without a site request.
        viewModelScope.launch {
            while (true) { delay(60_000); licenseStore.refresh() }
        }
        // React to settings changes after the first emitted value.
        viewModelScope.launch {
            // Only a change of name triggers pushReferences; other settings changes do not.
            settings.snapshot
                .map { it.name }
                .distinctUntilChanged()
                .drop(1)
                .collect { pushReferences() }
        }
    }

}
