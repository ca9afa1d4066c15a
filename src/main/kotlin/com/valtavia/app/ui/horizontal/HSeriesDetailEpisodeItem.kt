/*
 * Renders one series-detail list entry: the item at index is cast to Episode, its saved progress
 * is looked up under an episode key, and both go to EpisodeCard, whose click callback plays the
 * episode.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.player.Playable
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

class HSeriesDetailEpisodeItem(
  private val items: List<Any?>,
  private val series: Series,
  private val progresses: Map<String, WatchProgress>,
  private val onPlay: (Playable) -> Unit,
  private val details: SeriesDetails,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // A null or non-Episode item makes this cast throw.
    val e = items[index] as Episode
    // An episode without saved progress has no entry in the map.
    val progress = progresses[WatchProgress.keyOf(WatchKind.Episode, e.id)]
    EpisodeCard(
      series,
      e,
      progress,
      {
        // Wraps the captured series, details and episode in a new Playable.SeriesEpisode on each
        // click.
        onPlay.invoke(
          Playable.SeriesEpisode(
            series,
            details,
            e,
          )
        )
      },
    )
  }
}
