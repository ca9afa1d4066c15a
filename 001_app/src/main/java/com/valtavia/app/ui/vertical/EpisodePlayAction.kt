package com.valtavia.app.ui.vertical

import com.valtavia.app.player.Playable
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

/**
 * Binds one episode so a caller can run it as a no-argument action that sends a SeriesEpisode to
 * onPlay.
 */
internal class EpisodePlayAction(private val onPlay: (Playable) -> Unit, private val series: Series, private val details: SeriesDetails, private val e: Episode) : () -> Unit { override fun invoke() = onPlay(Playable.SeriesEpisode(series, details, e)) }
