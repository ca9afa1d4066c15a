package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season
import kotlinx.coroutines.delay

/**
 * Sealed, so the when in SidePanel is exhaustive; a new panel type must add a branch there.
 */
private sealed interface PlayerPanel {
    data class Tracks(val kind: TrackKind) : PlayerPanel
    data object Episodes : PlayerPanel
    data object Scale : PlayerPanel
}

@Composable
private fun SidePanel(
    panel: PlayerPanel,
    player: PlayerEngine,
    tracksVersion: Int,
    playable: Playable,
    progressStore: WatchProgressStore,
    onSelectTrack: (TrackKind, TrackOption) -> Unit,
    onSelectEpisode: (Episode) -> Unit,
    scale: VideoScale,
    onSelectScale: (VideoScale) -> Unit,
    modifier: Modifier,
) {
    // Foco inicial no primeiro item do painel.
    val firstItem = remember { FocusRequester() }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(380.dp)
            .background(FpColors.background.copy(alpha = 0.96f))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (panel) {
            is PlayerPanel.Tracks -> {
                Text(
                    tr(panel.kind.label), color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(16.dp))
                // The options are cached per panel and re-read only when tracksVersion changes.
                // The engine has to bump that version whenever its track list or selection
                // changes, or the rows go stale.
                val options = remember(tracksVersion, panel) { player.trackOptions(panel.kind) }
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(options) { option ->
                        val modFocus = if (option == options.firstOrNull()) {
                            Modifier.focusRequester(firstItem)
                        } else Modifier
                        TrackRow(option, modFocus) { onSelectTrack(panel.kind, option) }
                    }
                }
            }

            is PlayerPanel.Episodes -> {
                // For a non-series playable this leaves the Column empty, with no header and no
                // list.
                val series = (playable as? Playable.SeriesEpisode) ?: return@Column
                val progress by progressStore.items.collectAsStateWithLifecycle()
                // Mostra os episódios da temporada que está TOCANDO. Fallback: se a temporada do
                // episódio não vier no payload, cai na primeira.
                val season = series.details.seasons.firstOrNull { it.number == series.episode.season }
                    ?: series.details.seasons.firstOrNull()
                Text(
                    season?.label() ?: tr("Episódios"),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(16.dp))
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(season?.episodes.orEmpty()) { ep ->
                        val prog = progress.firstOrNull { it.id.contentId == ep.id }
                        // The highlight comes from the stored progress, not from series.episode
                        // alone. The playing episode stays unhighlighted until a progress entry
                        // exists for it.
                        val isCurrent = prog?.season == series.episode.season &&
                            prog?.episode == ep.episode
                        // Focus goes to the episode whose saved progress matches the playing
                        // season and episode number. It is looked up by contentId, so an episode
                        // with no progress entry never receives focus here.
                        val modFocus = if (ep == season?.episodes?.firstOrNull {
                                val pr = progress.firstOrNull { p -> p.id.contentId == it.id }
                                pr?.season == series.episode.season && pr?.episode == it.episode
                            } ?: (ep == season?.episodes?.firstOrNull())
                        ) Modifier.focusRequester(firstItem) else Modifier
                        EpisodeRow(
                            number = ep.episode,
                            label = ep.label,
                            progressRatio = prog?.fraction ?: 0f,
                            completed = prog?.completed == true,
                            highlighted = isCurrent,
                            modifier = modFocus,
                            onClick = { onSelectEpisode(ep) },
                        )
                    }
                }
            }

            is PlayerPanel.Scale -> {
                Text(
                    tr("Tela"),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    tr("Fica salvo para este vídeo."),
                    color = FpColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys by enum name, so each row keeps its remembered interaction source
                    // across recompositions.
                    items(VideoScale.entries.toList(), key = { it.name }) { option ->
                        val modFocus = if (option == VideoScale.entries.first()) {
                            Modifier.focusRequester(firstItem)
                        } else Modifier
                        val shape = RoundedCornerShape(10.dp)
                        // Clip comes before clickable and background, so both the focus border and
                        // the fill follow the rounded shape.
                        Row(
                            modifier = modFocus
                                .fillMaxWidth()
                                .clip(shape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = tvCardBorder(),
                                    onClick = { onSelectScale(option) },
                                )
                                .background(
                                    if (option == scale) FpColors.primary.copy(alpha = 0.18f)
                                    else FpColors.surface,
                                )
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                tr(option.label), color = Color.White,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            if (option == scale) {
                                Text(
                                    "✓", color = FpColors.primary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Requisita o foco no primeiro item assim que o painel abre, após um breve atraso.
    LaunchedEffect(panel) {
        // The wait gives the LazyColumn a frame to compose its first items, so firstItem is
        // attached before focus is requested. Keyed on panel, so switching panels requests focus
        // again.
        delay(50)
        // requestFocus throws when firstItem is attached to no composed item, for example with an
        // empty list, no matching episode, or a non-series playable. runCatching swallows that, so
        // the panel opens without initial focus instead of crashing.
        runCatching { firstItem.requestFocus() }
    }
}

@Composable
private fun TrackRow(option: TrackOption, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Same modifier order as the scale rows: the clip has to precede clickable and background to
    // round both.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = tvCardBorder(),
                onClick = onClick,
            )
            .background(if (option.selected) FpColors.primary.copy(alpha = 0.18f) else FpColors.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            tr(option.label), color = Color.White, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        if (option.selected) {
            Text("✓", color = FpColors.primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
