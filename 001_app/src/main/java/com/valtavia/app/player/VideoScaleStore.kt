package com.valtavia.app.player

import com.valtavia.app.platform.LocalPrefs

/** Persiste a escala escolhida por chave (via LocalPrefs). Padrão: Fit (= ausência no prefs). */
class VideoScaleStore(private val prefs: LocalPrefs) {
    /**
     * Entries are matched by enum name. An unknown or renamed name falls back to Fit, and renaming
     * an entry drops saved choices.
     */
    fun get(key: String): VideoScale =
        prefs.getString(key)?.let { v -> VideoScale.entries.firstOrNull { it.name == v } } ?: VideoScale.Fit

    fun set(key: String, scale: VideoScale) {
        // Fit é o padrão: só limpa a chave. Os outros ficam salvos por chave.
        prefs.putString(key, if (scale == VideoScale.Fit) null else scale.name)
    }
}
