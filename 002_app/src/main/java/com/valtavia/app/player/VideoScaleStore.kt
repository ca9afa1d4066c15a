package com.valtavia.app.player

import com.valtavia.app.platform.LocalPrefs

/**
 * Stores the user's chosen [VideoScale] separately for each content kind (live TV,
 * movies, series). Fit is the default and stored as absence of an entry.
 */
class VideoScaleStore(private val prefs: LocalPrefs) {

    /**
     * Saved names matching no current entry, like missing ones, read back as Fit.
     */
    fun get(kind: ScaleKind): VideoScale =
        prefs.getString(kind.name)?.let { saved ->
            VideoScale.entries.find { it.name == saved }
        } ?: VideoScale.Fit

    fun set(kind: ScaleKind, scale: VideoScale) {
        // Fit is written as null rather than its name.
        prefs.putString(kind.name, if (scale == VideoScale.Fit) null else scale.name)
    }
}
