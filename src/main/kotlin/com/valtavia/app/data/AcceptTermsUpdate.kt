/*
 * Edit function, run inside a DataStore edit, that stores the accepted terms version.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AcceptTermsUpdate(private val version: Int) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppSettings.KEY_TERMS_VERSION] = version
    }
}
