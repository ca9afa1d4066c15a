package com.valtavia.app.player

/** Tipo de conteúdo em reprodução — usado para persistir a escala do vídeo por tipo. */
enum class ScaleKind { Live, Movie, Series }
