/*
 * Keeps the volume as a string in LocalPrefs, clamped to 0–1 on both write and read.
 */
package com.valtavia.app.player

import com.valtavia.app.platform.LocalPrefs

/** Persists the player volume (0.0 – 1.0). */
class VolumeStore(private val prefs: LocalPrefs) {

    /**
     * A missing or unparsable stored value reads as full volume (1f); a stored "1.7" also reads as
     * 1f.
     */
    fun get(): Float =
        prefs.getString(KEY)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f

    fun set(value: Float) = prefs.putString(KEY, value.coerceIn(0f, 1f).toString())

    private companion object {
        const val KEY = "volume"
    }
}
