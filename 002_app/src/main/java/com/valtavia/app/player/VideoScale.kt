package com.valtavia.app.player

/** The kind of content that is playing, for remembering the scale per content type. */
val Playable.scaleKind: ScaleKind
    get() = when (this) {
        is Playable.Live -> ScaleKind.Live
        is Playable.Film -> ScaleKind.Movie
        is Playable.SeriesEpisode -> ScaleKind.Series
    }
