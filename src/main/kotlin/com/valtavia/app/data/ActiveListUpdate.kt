/*
 * Edit function, passed to a DataStore edit, that stores one string under the active-list key.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the active-list id. */
internal class ActiveListUpdate(private val id: String) : suspend (MutablePreferences) -> Unit {
    /**
     * Overwrites any earlier id.
     */
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppSettings.KEY_ACTIVE_LIST] = id
    }
}
