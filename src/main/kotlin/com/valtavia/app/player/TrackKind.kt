package com.valtavia.app.player

/** Categoria ativa no painel de legendas/áudio. */
enum class TrackKind(val label: String) { Subtitles("Legendas"), Audio("Áudio"), Quality("Qualidade") }
