/*
 * Edit function that stores the registration string under the registered key.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class DeviceRegisteredUpdate(private val registration: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Overwrites any earlier value; DeviceIdentityRegeneration later removes this key.
        preferences[AppSettings.KEY_DEVICE_REGISTERED] = registration
    }
}
