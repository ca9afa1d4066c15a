package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes a fresh identity pair and clears the registered marker in the same
 * edit, so the new pair is treated as not yet registered.
 */
internal class DeviceIdentityRegeneration(
    private val newId: String,
    private val newKey: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppSettings.KEY_DEVICE_ID] = newId
        preferences[AppSettings.KEY_DEVICE_KEY] = newKey
        // Removing within the same edit means readers never see the new pair alongside the
        // previous pair's marker.
        preferences.remove(AppSettings.KEY_DEVICE_REGISTERED)
    }
}
