package com.valtavia.app.player

/** Como o vídeo preenche o player (preservar razão é o padrão: Fit). */
enum class VideoFit { Fit, Crop, Stretch }
