package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the device identity pair (id + key) in one edit. */
internal class DeviceIdentityUpdate(
    private val newId: String,
    private val newKey: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Leaves the registered marker untouched, unlike DeviceIdentityRegeneration, which clears
        // it in the same edit.
        preferences[AppSettings.KEY_DEVICE_ID] = newId
        preferences[AppSettings.KEY_DEVICE_KEY] = newKey
    }
}
