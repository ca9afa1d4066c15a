/*
 * Immutable settings for playback, subtitles, exit confirmation, catalog refresh and the parental
 * lock, with a default for every field.
 */
package com.valtavia.app.data

data class AppPrefs(
    val autoPlayNextEpisode: Boolean = true,
    val pictureInPicture: Boolean = true,
    val rememberPosition: Boolean = true,
    val liveFormat: LiveFormat = LiveFormat.Ts,
    val preferredAudioLanguage: String = "",
    val subtitlesEnabled: Boolean = false,
    val preferredSubtitleLanguage: String = "pt",
    val confirmExit: Boolean = true,
    val autoRefreshCatalog: Boolean = true,
    val parentalPinHash: String? = null,           // null = no lock
) {
    /**
     * Computed on each read with no stored value, so copy() can never set it out of step with the
     * hash.
     */
    val parentalEnabled: Boolean get() = parentalPinHash != null
}
