/*
 * Applies a caller's transformation to the stored preferences and writes the result back in one
 * edit. It reads the current values through settings.readPrefs, passes them to change, then stores
 * each field of the result under its key.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PrefsUpdate(
    private val change: (AppPrefs) -> AppPrefs,
    private val settings: AppSettings,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Reads from the same MutablePreferences being edited, so change sees the values as they
        // stand within this edit.
        val updated = change(settings.readPrefs(preferences))
        with(preferences) {
            this[AppSettings.KEY_AUTO_NEXT] = updated.autoPlayNextEpisode
            this[AppSettings.KEY_PIP] = updated.pictureInPicture
            this[AppSettings.KEY_REMEMBER_POSITION] = updated.rememberPosition
            // Stored as the enum name.
            this[AppSettings.KEY_LIVE_FORMAT] = updated.liveFormat.name
            this[AppSettings.KEY_AUDIO_LANG] = updated.preferredAudioLanguage
            this[AppSettings.KEY_SUBS_ENABLED] = updated.subtitlesEnabled
            this[AppSettings.KEY_SUBS_LANG] = updated.preferredSubtitleLanguage
            this[AppSettings.KEY_CONFIRM_EXIT] = updated.confirmExit
            this[AppSettings.KEY_AUTO_REFRESH] = updated.autoRefreshCatalog
            // A null PIN hash removes the key instead of storing a value.
            updated.parentalPinHash?.let { this[AppSettings.KEY_PARENTAL_PIN] = it }
                ?: remove(AppSettings.KEY_PARENTAL_PIN)
        }
    }
}
