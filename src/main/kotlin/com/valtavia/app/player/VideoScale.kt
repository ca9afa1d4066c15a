package com.valtavia.app.player

/** Escala do vídeo conforme a tela (persistida por chave no VideoScaleStore). */
enum class VideoScale(
    val label: String,
    val description: String,
    val fit: VideoFit,
    val forcedAspect: Float? = null,
    val zoom: Float = 1f,
) {
    Fit("Ajustar", "Imagem inteira, sem distorcer (padrão)", VideoFit.Fit),
    Fill("Preencher", "Ocupa a tela toda, cortando as bordas", VideoFit.Crop),
    Stretch("Esticar", "Ocupa a tela toda, deformando a imagem", VideoFit.Stretch),
    /**
     * Stretch combined with a forced ratio reshapes the picture to 16:9 (about 1.78).
     */
    Wide("16:9", "Força a proporção widescreen", VideoFit.Stretch, 16f / 9f),
    Classic("4:3", "Força a proporção de TV antiga", VideoFit.Stretch, 4f / 3f),
    /**
     * This keeps Fit scaling and only enlarges the result by 1.25, which is 25% larger.
     */
    Zoom("Ampliar", "Aumenta 25% (vídeos com tarja preta)", VideoFit.Fit, zoom = 1.25f);
}

/** The kind of content that is playing, for remembering the scale per content type. */
val Playable.scaleKind: ScaleKind
    get() = when (this) {
        is Playable.Live -> ScaleKind.Live
        is Playable.Film -> ScaleKind.Movie
        is Playable.SeriesEpisode -> ScaleKind.Series
    }
