/*
 * Edit function that persists a layout mode by its enum name.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the layout mode. */
internal class LayoutModeUpdate(private val mode: LayoutMode) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Stored as the name so SnapshotFlow can restore it with LayoutMode.valueOf.
        preferences[AppSettings.KEY_LAYOUT] = mode.name
    }
}
