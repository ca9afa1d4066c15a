/*
 * Draws one episode row of the side panel for a lazy list index. It looks up saved progress by the
 * episode's key and picks a subtitle by priority. It highlights the episode being played and ties
 * the focus anchor to that row.
 */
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

class PlayerScreenSidePanelItem(
    private val items: List<Episode>,
    private val ep: Playable.SeriesEpisode,
    private val onSelectEpisode: (Episode) -> Unit,
    private val firstItem: FocusRequester,
    private val progress: State<Map<String, WatchProgress>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        val p = progress.value[WatchProgress.keyOf(WatchKind.Episode, e.id)]
        PanelRow(
            title = tr("E{0} · {1}", e.number, episodeTitle(e, ep.series.name)),
            subtitle =
                when {
                    // This branch comes first, so the current episode shows this label even when
                    // its progress is finished or resumable.
                    e.id == ep.episode.id -> tr("Assistindo agora")
                    p?.finished == true -> tr("Assistido")
                    // The remaining time is duration minus position in milliseconds. Otherwise the
                    // runtime is whole minutes by integer division, so 150 seconds gives 2, and a
                    // null duration leaves the subtitle null.
                    p?.resumable == true ->
                        tr("Faltam {0}", formatTime(p.durationMs - p.positionMs))
                    else -> e.durationSeconds?.let { tr("{0} min", it / 60) }
                },
            selected = e.id == ep.episode.id,
            onClick = remember(onSelectEpisode, e) { SelectEpisodeAction(onSelectEpisode, e) },
            // A âncora de foco atende o episódio em curso.
            modifier = if (e.id == ep.episode.id) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}
