package com.valtavia.app.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.valtavia.app.data.SecretBox
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.update.UpdateInstaller
import java.io.File

/**
 * Singletons de plataforma compartilhados pelo app.
 */
class Platform(
    @Suppress("ktlint:standard:property-naming")
    val dataStore: DataStore<Preferences>,
    val filesDir: File,
    val cacheDir: File,
    val prefs: (name: String) -> LocalPrefs,
    val secrets: SecretBox,
    val deviceKind: DeviceKind,
    val config: AppConfig,
    val updateInstaller: UpdateInstaller,
    val hardwareId: () -> String?,
    val deviceModel: () -> String?
)
