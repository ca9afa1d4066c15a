package com.valtavia.app.player

import com.valtavia.app.platform.LocalPrefs

/**
 * Persiste a escala escolhida (via LocalPrefs): por título, sob uma chave, ou para cada tipo de
 * conteúdo (canais, filmes, séries). Padrão: Fit (= ausência no prefs).
 */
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

    /**
     * Saved names matching no current entry, like missing ones, read back as Fit. The kind's name
     * ("Live", "Movie", "Series") is its key; a title's key always holds a ':', so they never meet.
     */
    fun get(kind: ScaleKind): VideoScale = get(kind.name)

    fun set(kind: ScaleKind, scale: VideoScale) = set(kind.name, scale)
}
