package com.valtavia.app.player

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Episode

// Controls overlay shown inside the player's animated visibility block.
@Composable
private fun AnimatedVisibilityScope.PlayerControls(
    playable: Playable?,
    live: Boolean,
    isPlaying: Boolean,
    player: PlayerEngine,
    episodeNext: Episode?,
    playFocus: FocusRequester,
    currentPlayableState: State<Playable?>,
    progressStore: WatchProgressStore,
    onExit: () -> Unit,
    positionMsState: MutableLongState,
    bufferedMsState: MutableLongState,
    scaleState: MutableState<VideoScale>,
    controlsVisibleState: MutableState<Boolean>,
    lastInteractionState: MutableLongState,
    panelState: MutableState<PlayerPanel?>,
    onPlay: (Episode) -> Unit
) {
    // Reading these state values during composition subscribes this composable, so the overlay
    // recomposes as position and buffered time change.
    val positionMs = positionMsState.longValue
    val durationMs = player.durationMs
    val bufferedMs = bufferedMsState.longValue
    val tracksVersion = player.tracksVersion
    val hasNext = episodeNext != null
    val scale = scaleState.value

    ControlsLayer(
        playable = playable,
        live = live,
        isPlaying = isPlaying,
        positionMs = positionMs,
        durationMs = durationMs,
        bufferedMs = bufferedMs,
        tracksVersion = tracksVersion,
        player = player,
        hasNext = hasNext,
        scale = scale,
        playFocus = playFocus,
        onBack = {
            ResumeStore.update(progressStore, currentPlayableState.value, player.currentPositionMs, player.durationMs)
            onExit()
        },
        onTogglePlay = {
            player.togglePlayPause()
            showControls(controlsVisibleState, lastInteractionState)
        },
        onSeekBy = { delta ->
            if (!live) {
                val target = (player.currentPositionMs + delta).coerceAtLeast(0L)
                // Target is floored at 0 and capped at the duration only when the duration is
                // known (> 0). Example: at 55_000 ms with +10_000 and duration 60_000, the seek
                // goes to 60_000; at 5_000 ms with −10_000, it goes to 0.
                player.seekTo(if (player.durationMs > 0) target.coerceAtMost(player.durationMs) else target)
            }
            showControls(controlsVisibleState, lastInteractionState)
        },
        onSeekTo = {
            player.seekTo(it)
            positionMsState.longValue = it
            lastInteractionState.longValue = SystemClock.elapsedRealtime()
        },
        onOpenPanel = {
            panelState.value = it
            lastInteractionState.longValue = SystemClock.elapsedRealtime()
        },
        onNext = {
            episodeNext?.let { next ->
                playEpisode(onPlay, currentPlayableState, player, progressStore, panelState, next)
            }
        },
    )
}

private fun playNextEpisode(
    episodeNext: Episode,
    onPlay: (Episode) -> Unit,
    currentPlayableState: State<Playable?>,
    player: PlayerEngine,
    progressStore: WatchProgressStore,
    panelState: MutableState<PlayerPanel?>
) {
    playEpisode(onPlay, currentPlayableState, player, progressStore, panelState, episodeNext)
}

private fun retryPlayback(
    player: PlayerEngine,
    errorMessageState: MutableState<String?>,
    urlIndexState: MutableIntState
) {
    errorMessageState.value = null
    // Clears the error and rewinds the URL index to 0 before retrying, so the retry begins again
    // at index 0 rather than at whichever index was last reached.
    urlIndexState.intValue = 0
    player.retry()
}

private fun selectTrackOption(
    player: PlayerEngine,
    panelState: MutableState<PlayerPanel?>,
    controlsVisibleState: MutableState<Boolean>,
    lastInteractionState: MutableLongState,
    kind: TrackKind,
    option: TrackOption
) {
    player.selectTrack(kind, option)
    // Selecting a track closes the panel and restarts the controls' visibility timer.
    panelState.value = null
    showControls(controlsVisibleState, lastInteractionState)
}

private fun applyVideoScale(
    scaleKey: String?,
    scaleState: MutableState<VideoScale>,
    scaleStore: VideoScaleStore,
    panelState: MutableState<PlayerPanel?>,
    controlsVisibleState: MutableState<Boolean>,
    lastInteractionState: MutableLongState,
    s: VideoScale
) {
    scaleState.value = s
    // The scale is persisted only when a key exists; with a null key the choice lasts only in
    // scaleState.
    scaleKey?.let { scaleStore.set(it, s) }
    panelState.value = null
    showControls(controlsVisibleState, lastInteractionState)
}

private fun seekByOffset(onSeekBy: (Long) -> Unit, forward: Boolean) {
    // Fixed 10-second step; a negative offset seeks backward and is clamped by onSeekBy.
    onSeekBy(if (forward) 10_000 else -10_000)
}

private fun LazyListScope.videoScaleItems(
    scale: VideoScale,
    onSelectScale: (VideoScale) -> Unit,
    firstItem: FocusRequester
) {
    // One row per VideoScale entry, in declaration order.
    items(VideoScale.entries.size) { i ->
        val s = VideoScale.entries[i]
        PanelRow(
            title = tr(s.label),
            subtitle = tr(s.description),
            selected = s == scale,
            onClick = { onSelectScale(s) },
            // Anchor focus on the current scale, not the first row, so the panel
            // opens on the selected mode.
            modifier = if (s == scale) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}
