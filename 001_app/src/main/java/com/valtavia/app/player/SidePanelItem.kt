package com.valtavia.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Episode

private class SidePanelItem(
    private val items: List<Any?>,
    private val ep: Playable.SeriesEpisode,
    private val onSelectEpisode: (Episode) -> Unit,
    private val firstItem: FocusRequester,
    private val progress: State<Map<String, WatchProgress>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The cast throws if items holds anything other than Episode.
        val e = items[index] as Episode
        val p = progress.value[WatchProgress.keyOf(WatchKind.Episode, e.id)]
        PanelRow(
            title = tr("E{0} · {1}", e.number, episodeTitle(e, ep.series.name)),
            meta = when {
                e.id == ep.episode.id -> tr("Assistindo agora")
                p?.finished == true -> tr("Assistido")
                p?.resumable == true -> tr("Faltam {0}", formatTime(p.durationMs - p.positionMs))
                else -> e.durationSeconds?.let { tr("{0} min", it / 60) }
            },
            current = e.id == ep.episode.id,
            onClick = remember(onSelectEpisode, e) { SelectEpisodeAction(onSelectEpisode, e) },
            modifier = if (e.id == ep.episode.id) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}
