package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.PlaylistPlay
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr

// Playback controls overlay: top bar with back button and titles,
// centre transport buttons, and the bottom seek bar with track, panel and episode chips.
@Suppress("LongParameterList", "LongMethod", "ComplexMethod")
@Composable
private fun ControlsLayer(
    playable: Playable,
    live: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    tracksVersion: Int,
    player: PlayerEngine,
    hasNext: Boolean,
    scale: VideoScale,
    playFocus: FocusRequester,
    onBack: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekTo: (Long) -> Unit,
    onOpenPanel: (PlayerPanel) -> Unit,
    onNext: () -> Unit,
) {
    // The gradient darkens the top quarter and the bottom 40 % so white text stays readable;
    // between 0.25 and 0.6 the video shows through untouched.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.75f),
                    0.25f to Color.Transparent,
                    0.6f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.85f),
                ),
            )
            .padding(horizontal = 32.dp, vertical = 24.dp),
    ) {
        // ── Topo: voltar + título ─────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundPlayerButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                tr("Voltar"),
                onBack,
                buttonSize = 52.dp,
            )
            Spacer(Modifier.width(18.dp))
            // The weight keeps the title column within the width left after the back button and
            // spacer, so long titles ellipsize instead of overflowing.
            Column(modifier = Modifier.weight(1f)) {
                // A null subtitle omits its line, leaving the title alone in the column.
                playable.subtitle?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title is weighted inside its own row so it ellipsizes at one line.
                    Text(
                        playable.title,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // ── Centro: ⏪ ❚❚ ⏩ ───────────────────────────────────────────────────
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live playback has no rewind or forward buttons; only play/pause stays in the centre
            // row.
            if (!live) {
                RoundPlayerButton(
                    Icons.Filled.Replay10,
                    tr("Voltar 10 segundos"),
                    { onSeekBy(-10_000) },
                    buttonSize = 64.dp,
                )
            }
            // The play/pause button is shown for live and on-demand content alike, so playFocus
            // always has a node to attach to.
            RoundPlayerButton(
                icon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) tr("Pausar") else tr("Reproduzir"),
                onClick = onTogglePlay,
                modifier = Modifier.focusRequester(playFocus),
                buttonSize = 92.dp,
                primary = true,
            )
            if (!live) {
                RoundPlayerButton(
                    Icons.Filled.Forward10,
                    tr("Avançar 10 segundos"),
                    { onSeekBy(10_000) },
                    buttonSize = 64.dp,
                )
            }
        }

        // ── Base: barra de tempo + chips ──────────────────────────────────────
        Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomStart)) {
            // The time row needs a known duration; with live streams or a duration of zero or
            // less, the whole row and its spacer are left out, so no seek bar or remaining time is
            // drawn.
            if (!live && durationMs > 0L) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatTime(positionMs),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.width(72.dp),
                    )
                    // Arrow keys on the seek bar step by the same 10 000 ms as the centre buttons.
                    PlayerSeekBar(
                        positionMs = positionMs,
                        bufferedMs = bufferedMs,
                        durationMs = durationMs,
                        onSeekTo = onSeekTo,
                        onArrowKey = { forward ->
                            onSeekBy(if (forward) 10_000L else -10_000L)
                        },
                        modifier = Modifier.weight(1f)
                            .padding(horizontal = 12.dp),
                    )
                    // Remaining time is duration minus position, e.g. duration 3_600_000 and
                    // position 600_000 gives "-" plus formatTime(3_000_000).
                    Text(
                        "-" + formatTime(durationMs - positionMs),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips reagem a (tracksVersion) => atualizam quando as faixas chegam à UI.
                key(tracksVersion) {
                    // Subtitle and audio chips appear only when the engine reports a choice for
                    // that kind, and are rebuilt inside the tracksVersion key whenever it changes.
                    if (player.hasChoices(TrackKind.Subtitles)) {
                        PlayerChip(
                            tr("Legendas: {0}", player.trackSummary(TrackKind.Subtitles)),
                            { onOpenPanel(PlayerPanel.Tracks(TrackKind.Subtitles)) },
                            icon = Icons.Outlined.ClosedCaption,
                        )
                    }
                    if (player.hasChoices(TrackKind.Audio)) {
                        PlayerChip(
                            tr("Áudio: {0}", player.trackSummary(TrackKind.Audio)),
                            { onOpenPanel(PlayerPanel.Tracks(TrackKind.Audio)) },
                            icon = Icons.Outlined.GraphicEq,
                        )
                    }
                }
                // The screen scale chip is also hidden for live playback.
                if (!live) {
                    PlayerChip(
                        tr("Tela: {0}", tr(scale.label)),
                        { onOpenPanel(PlayerPanel.Scale) },
                        icon = Icons.Outlined.AspectRatio,
                    )
                }
                // The weighted spacer pushes the episode chips to the far end of the row.
                Spacer(Modifier.weight(1f))
                // 📺 Lista de episódios (VOD de série)
                if (playable is Playable.SeriesEpisode) {
                    PlayerChip(
                        tr("Episódios"),
                        { onOpenPanel(PlayerPanel.Episodes) },
                        icon = Icons.AutoMirrored.Outlined.PlaylistPlay,
                    )
                    // The next-episode chip needs both a series episode and hasNext; a single-item
                    // or movie playable never shows it.
                    if (hasNext) {
                        PlayerChip(
                            tr("Próximo episódio"),
                            onNext,
                            trailingIcon = Icons.Filled.SkipNext,
                            primary = true,
                        )
                    }
                }
            }
        }
    }
}
