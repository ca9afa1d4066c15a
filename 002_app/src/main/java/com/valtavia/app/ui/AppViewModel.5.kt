package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.platform.Platform
import com.valtavia.core.partner.DeviceInfo
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.RegisterResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(
    private val player: VlcPlayer,
    private val platform: Platform,
    private val remote: RemoteServer,
    private val settings: AppSettings,
    private val playlist: PlaylistController,
    private val siteLink: DeviceLinkClient?,
    private val physicalPlayer: PhysicalPlayer,
    private val techInfo: TechInfoProvider,
    private val subtitleDownloader: SubtitleDownloader,
    val favorites: FavoritesStore,
    val continueWatching: ContinueWatchingStore,
) : ViewModel() {
    /**
     * Serializes registrations so concurrent calls cannot register twice or regenerate the
     * identity twice.
     */
    private val registerMutex = Mutex()
    // null = stabilna tożsamość jeszcze się ładuje
    private val _deviceIdentity = MutableStateFlow<DeviceIdentity?>(null)
    val deviceIdentity: StateFlow<DeviceIdentity?> = _deviceIdentity.asStateFlow()

    companion object

    // ---- Parowanie urządzenia ze stroną partnera — tylko gdy skonfigurowano link (siteLink).

    private suspend fun ensureRegistered(force: Boolean = false): Boolean = registerMutex.withLock {
        // Without a link, registration always reports false.
        val link = siteLink ?: return@withLock false
        val identity = _deviceIdentity.value ?: settings.deviceIdentity()
        // A thrown exception or a blank result both count as "no hardware ID".
        val hw = runCatching { platform.hardwareId() }.getOrNull()?.takeIf { it.isNotBlank() }
        // cache rejestracji — re-register dopiero po ZMIANIE tożsamości/źródła (albo gdy force)
        val fingerprint = "${platform.config.accessApi}|${identity.deviceId}" +
            if (hw != null) "|hw" else ""
        // The fingerprint records only whether a hardware ID was present, not its value, so a
        // changed hardware ID alone does not trigger a new registration.
        if (!force && settings.registeredDeviceId() == fingerprint) return@withLock true
        when (link.register(identity.deviceId, identity.deviceKey, hw)) {
            RegisterResult.Ok -> { settings.markDeviceRegistered(fingerprint); true }
            // Nothing is stored here, so the next call registers the regenerated identity, whose
            // deviceId no longer matches the cached fingerprint.
            RegisterResult.MacTaken -> {
                // ten sam MAC przypisany do innego konta → wygeneruj nową tożsamość
                // i zwróć false (bez ponawiania tutaj).
                _deviceIdentity.value = settings.regenerateDeviceIdentity()
                false
            }
            // Failure leaves the cached fingerprint unchanged, so the next call tries again.
            RegisterResult.Failed -> false
        }
    }

    private fun deviceInfo() = DeviceInfo(
        kind = when (platform.deviceKind) {
            DeviceKind.Tv -> "Android TV"
            DeviceKind.Desktop -> "Windows"
            else -> "Android"
        },
        model = runCatching { platform.deviceModel() }.getOrNull(),
        appVersion = platform.config.versionName,
    )

    // Niepuste kody partnera z zapisanych list.
    private suspend fun partnerCodes(): List<String> = settings.snapshot.first()
        .lists.mapNotNull { it.partnerCode?.takeIf(String::isNotBlank) }

}
