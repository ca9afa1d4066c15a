package com.valtavia.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.outlined.PlaylistPlay
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.ui.EpgState
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season
import com.valtavia.core.xtream.XtreamCredentials
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

@Composable
fun PlayerScreen(
    playable: Playable,
    credentials: XtreamCredentials,
    progressStore: WatchProgressStore,
    scaleStore: VideoScaleStore,
    /** Volume and mute, kept across titles. */
    volumeStore: VolumeStore,
    /** Programme guide per live channel (stream id): the "AGORA" and "A seguir" lines. */
    epgByStream: Map<Long, EpgState>,
    /** Asks for a live channel's guide; the caller keeps what it already holds. */
    onRequestEpg: (Long) -> Unit,
    prefs: AppPrefs,
    /** True on TV: a back press while the controls are showing hides them first. */
    remoteNav: Boolean,
    /** Plays another item (e.g. the next episode) in place of this one. */
    onSwitchChannel: (Playable) -> Unit,
    onExit: () -> Unit,
) {
    // Per-title video-scale memory: the key carries the item kind so the same id can
    // mean both a movie and a channel.
    val scaleKey = playable.watchKey?.let { (kind, id) -> "${kind.name}:$id" }
    // Channels have no per-title key: their scale is kept per kind of content, and that choice
    // (also set by the pinch gesture) is the default of titles with none of their own.
    val scaleKind = playable.scaleKind
    // Keyed on scaleKey, so moving to another title reloads its stored scale. No key or no stored
    // value falls back to the kind's scale, Fit unless one was chosen.
    val scaleState = remember(scaleKey, scaleKind) {
        mutableStateOf(scaleKey?.let { scaleStore.get(it) }?.takeIf { it != VideoScale.Fit } ?: scaleStore.get(scaleKind))
    }
    var scale by scaleState
    // The scale a pinch just chose, shown for a moment.
    val scaleHintState = remember { mutableStateOf<String?>(null) }
    var scaleHint by scaleHintState
    val player = rememberPlayerEngine()
    // Latest playable/prefs for the playback observer, which is keyed on the engine only.
    val currentPlayable = rememberUpdatedState(playable)
    val currentPrefs = rememberUpdatedState(prefs)
    // Push the preferred audio language and the subtitle preference (blank -> null)
    // whenever they change.
    LaunchedEffect(
        prefs.preferredAudioLanguage,
        prefs.subtitlesEnabled,
        prefs.preferredSubtitleLanguage,
    ) {
        player.setTrackPreferences(
            prefs.preferredAudioLanguage.ifBlank { null },
            prefs.preferredSubtitleLanguage.ifBlank { null },
            prefs.subtitlesEnabled,
        )
    }
    // Volume (0f..1f) from the store; 0 is muted, and unmuting goes back to the last level heard.
    var volume by remember { mutableFloatStateOf(volumeStore.get()) }
    var unmutedVolume by remember { mutableFloatStateOf(volume.takeIf { it > 0f } ?: 1f) }
    LaunchedEffect(player, volume) { player.setVolume(volume) }
    val isPlaying = player.isPlaying
    // The state holders are shared with the listener and the helpers below; the screen reads
    // them through the delegates.
    val positionMsState = remember { mutableLongStateOf(0L) }
    var positionMs by positionMsState
    val bufferedMsState = remember { mutableLongStateOf(0L) }
    var bufferedMs by bufferedMsState
    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    // The mini (Picture-in-Picture) window composes this same screen; the overlays
    // check this and step aside, leaving the bare picture.
    val inPip = LocalPictureInPicture.current
    val lastInteractionState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastInteraction by lastInteractionState
    val panelState = remember { mutableStateOf<PlayerPanel?>(null) }
    var panel by panelState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Index into the URL list; a failing endpoint falls over to the next candidate.
    val urlIndexState = remember { mutableIntStateOf(0) }
    var urlIndex by urlIndexState
    // The playable the current load belongs to.
    var loadedFor by remember { mutableStateOf<Playable?>(null) }
    // Resume position for the content just started, shown in a banner so the auto-seek
    // isn't a surprise. null = the current content wasn't resumed.
    var resumedFromMs by remember { mutableStateOf<Long?>(null) }
    // Series auto-continue countdown in seconds (null = no countdown running).
    val nextCountdownState = remember { mutableStateOf<Int?>(null) }
    var nextCountdown by nextCountdownState

    // Auto-reconnect for mid-stream drops.
    val scope = rememberCoroutineScope()
    val reconnector = remember(player) { Reconnector(scope, player) }

    val urls = remember(playable, credentials) {
        playable.urls(credentials, prefs.liveFormat)
    }
    val currentUrls = rememberUpdatedState(urls)

    val live = playable.isLive
    val currentEpisode = playable as? Playable.SeriesEpisode
    val episodeNext = currentEpisode?.next
    val currentSeriesName = currentEpisode?.series?.name ?: ""
    // A live channel's guide: asked for when the channel starts, read from the caller's map.
    val liveStreamId = (playable as? Playable.Live)?.channel?.streamId
    LaunchedEffect(liveStreamId) { liveStreamId?.let(onRequestEpg) }
    val epg = liveStreamId?.let { epgByStream[it] }

    fun bump() {
        lastInteraction = System.currentTimeMillis()
    }

    // The screen's own forms of the helpers below, bound to its state.
    fun showControls() {
        showControls(controlsVisibleState, lastInteractionState)
    }

    fun togglePlay() {
        togglePlay(player, controlsVisibleState, lastInteractionState)
    }

    fun seekBy(deltaMs: Long) {
        seekBy(live, player, positionMsState, controlsVisibleState, lastInteractionState, deltaMs)
    }

    fun saveProgress(force: Boolean = false) {
        saveProgress(player, progressStore, currentPlayable, force)
    }

    // Plays another episode of the series that is playing, in place of this one.
    val playInSeries: (Episode) -> Unit = { episode ->
        (currentPlayable.value as? Playable.SeriesEpisode)?.let { onSwitchChannel(it.copy(episode = episode)) }
    }

    fun playEpisode(episode: Episode) {
        playEpisode(playInSeries, currentPlayable, player, progressStore, panelState, episode)
    }

    fun toggleMute() {
        if (volume > 0f) {
            unmutedVolume = volume
            volume = 0f
        } else {
            volume = unmutedVolume
        }
        volumeStore.set(volume)
        showControls()
    }

    // Bind the mini player's media controls and publish its state. A live stream has
    // no meaningful seek bar, so it's reported as not seekable.
    val pip = LocalPipControls.current
    if (pip != null) {
        // rememberUpdatedState lets the handler, registered once per pip, always call the latest
        // togglePlay/seekBy, which capture live from this composition.
        val onPipCommand by rememberUpdatedState { command: PipCommand ->
            when (command) {
                PipCommand.TogglePlay -> togglePlay()
                PipCommand.Back10 -> seekBy(-10_000L)
                PipCommand.Forward10 -> seekBy(10_000L)
            }
        }
        DisposableEffect(pip) {
            pip.onCommand = { onPipCommand(it) }
            // Detaches the handler so the mini window never calls into a screen that has left
            // composition.
            PlayerScreenPipDisposable(pip)
        }
        LaunchedEffect(pip, isPlaying, live) {
            pip.state = PipState(isPlaying, !live)
        }
    }

    // Playback observer: ends start the series countdown, failures go to the
    // reconnector, then to the next URL, then to the error card.
    DisposableEffect(player) {
        // The listener reads currentPlayable and currentPrefs through updated state, because it
        // outlives the playable and prefs changes.
        player.listener = PlayerScreenListener(
            reconnector, player, progressStore, currentPlayable, currentPrefs, nextCountdownState,
            controlsVisibleState, lastInteractionState, currentUrls, urlIndexState, errorMessageState,
        )
        // Ganchos de teste: forçar o fim do stream e descrever o estado do player.
        PlayerTestHooks.endStream = { player.listener?.onEnded() }
        PlayerTestHooks.describe = {
            "${player.status} tocando=${player.isPlaying} pos=${player.positionMs} " +
                "reconexoes=${reconnector.count}"
        }
        // Saves while the engine still reports the final position, then detaches the listener so
        // it can't touch disposed state, and releases the engine.
        PlayerScreenDisposable(progressStore, player, currentPlayable)
    }

    // (Re)load whenever the source changes; resume VOD from its saved position.
    LaunchedEffect(playable, urlIndex) {
        // A new playable must start from candidate 0. Clearing resumedFromMs here keeps the
        // previous title's banner from carrying over, and a non-zero index is only reset, leaving
        // the load to the re-run.
        if (loadedFor != playable) {
            loadedFor = playable
            resumedFromMs = null
            if (urlIndex != 0) {
                // The key change will re-run this effect at index 0.
                urlIndex = 0
                return@LaunchedEffect
            }
        }
        // A fresh load drops any old error card and any running next-episode countdown.
        errorMessage = null
        nextCountdown = null
        reconnector.reset()
        // Only candidate 0 looks up a saved position, so a fallback URL loads with no start
        // position.
        val startAt = if (urlIndex == 0 && prefs.rememberPosition) {
            playable.watchKey?.let { (kind, id) -> progressStore.get(kind, id)?.takeIf { it.resumable } }
        } else null
        player.load(urls[urlIndex], startAt?.positionMs)
        // Only set for content that had a resume point, so a fresh start or a fallback
        // URL never surfaces the banner.
        if (startAt != null) resumedFromMs = startAt.positionMs
        showControls()
    }

    // Track the playback clock.
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.positionMs
            bufferedMs = player.bufferedMs
            // Polled every 500 ms, so positionMs can lag the engine by up to half a second.
            delay(500)
        }
    }

    // Periodically persist progress so resume always has a fresh position.
    LaunchedEffect(playable) {
        while (true) {
            delay(10_000)
            // Unforced save every 10 seconds, only while playing.
            if (player.isPlaying) saveProgress()
        }
    }

    // Auto-hide controls after a few seconds of inactivity while playing. Paused stays
    // on screen; an open side panel or an error card keeps it pinned.
    LaunchedEffect(lastInteraction, isPlaying, panel, errorMessage) {
        // Keyed on lastInteraction, so every bump restarts the 4-second timer rather than adding a
        // second one.
        if (isPlaying && panel == null && errorMessage == null) {
            delay(4_000)
            controlsVisible = false
        }
    }

    // The resume banner clears itself after a while.
    LaunchedEffect(resumedFromMs) {
        if (resumedFromMs != null) {
            delay(7_000)
            resumedFromMs = null
        }
    }

    // Series auto-continue: tick the countdown once a second; reaching zero plays the
    // next episode.
    LaunchedEffect(nextCountdown) {
        val seconds = nextCountdown ?: return@LaunchedEffect
        // Zero plays the next episode. If episodeNext is null at that point, the count stays at 0
        // and nothing else happens.
        if (seconds <= 0) {
            episodeNext?.let { playEpisode(it) }
            return@LaunchedEffect
        }
        delay(1_000)
        // Decrements only if the count is still the value this run read, so a stale tick never
        // overwrites a newer value such as null from "Stay" or a reload.
        if (nextCountdown == seconds) nextCountdown = seconds - 1
    }

    // Leaving the foreground saves progress immediately and pauses if the setting
    // asks for it.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Unforced, so a stop before playback began doesn't store a zero position.
        saveProgress()
        if (pauseWhenAppHidden) player.pause()
    }

    PlayerWindowEffects()

    // Save, then exit.
    BackHandler {
        saveProgress()
        onExit()
    }
    // Only while playing with nothing else open: on TV a back press then hides the controls
    // instead of leaving.
    val handleBack = remoteNav && controlsVisible && panel == null && errorMessage == null && isPlaying
    BackHandler(enabled = handleBack) { controlsVisible = false }
    BackHandler(enabled = panel != null) {
        panel = null
        bump()
    }

    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Any key press counts as interaction and restarts the auto-hide timer, even keys
                // handled below.
                bump()
                // Media keys / spacebar work whatever the overlay shows.
                when (e.key) {
                    Key.MediaPlayPause, Key.Spacebar -> { togglePlay(); return@onPreviewKeyEvent true }
                    Key.MediaPlay -> { player.play(); showControls(); return@onPreviewKeyEvent true }
                    Key.MediaPause -> { player.pause(); showControls(); return@onPreviewKeyEvent true }
                    Key.MediaFastForward -> { seekBy(10_000L); return@onPreviewKeyEvent true }
                    Key.MediaRewind -> { seekBy(-10_000L); return@onPreviewKeyEvent true }
                }
                // When the overlay is up or a panel is open, the focused overlay control
                // handles navigation.
                if (controlsVisible || panel != null) return@onPreviewKeyEvent false
                // Overlay hidden: Right/Left seek by 10s; Up/Down/OK bring the overlay back.
                when (e.key) {
                    Key.DirectionRight -> { seekBy(10_000L); true }
                    Key.DirectionLeft -> { seekBy(-10_000L); true }
                    Key.DirectionUp, Key.DirectionDown, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        showControls(); true
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Video surface. A forced aspect mounts the surface into a fixed frame.
        val videoModifier = scale.forcedAspect
            ?.let { Modifier.align(Alignment.Center).fillMaxHeight().aspectRatio(it, matchHeightConstraintsFirst = true) }
            ?: Modifier.fillMaxSize()
        VideoSurface(
            player,
            scale.fit,
            if (controlsVisible) 0.32f else 0.08f,
            false,
            videoModifier.graphicsLayer {
                // Zoom scales only the drawn layer; the layout size of the surface is unchanged.
                scaleX = scale.zoom
                scaleY = scale.zoom
            },
        )

        // Tap the video to reveal controls (or close the side panel / controls).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            when {
                                // A tap closes the panel first, then hides the controls, and
                                // otherwise shows them.
                                panel != null -> panel = null
                                controlsVisible -> controlsVisible = false
                                else -> showControls()
                            }
                        },
                    )
                }
                // Two-finger pinch: spread for Fill, pinch for Fit, kept for the kind of content.
                .pointerInput(scaleStore, scaleKind) {
                    awaitEachGesture { awaitPinchScale(scaleStore, scaleKind, scaleState, scaleHintState) }
                },
        )

        // Spinner only when not in an error state (the error card shows instead).
        if (player.status == PlaybackStatus.Buffering && errorMessage == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(56.dp),
                color = FpColors.primaryBright,
                strokeWidth = 4.dp,
            )
        }

        // Stays visible while a panel is open, even after controlsVisible turns false.
        AnimatedVisibility(
            visible = !inPip && (controlsVisible || panel != null),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            PlayerControls(
                playable = playable,
                live = live,
                isPlaying = isPlaying,
                player = player,
                episodeNext = episodeNext,
                playFocus = playFocus,
                currentPlayableState = currentPlayable,
                progressStore = progressStore,
                onExit = onExit,
                positionMsState = positionMsState,
                bufferedMsState = bufferedMsState,
                scaleState = scaleState,
                controlsVisibleState = controlsVisibleState,
                lastInteractionState = lastInteractionState,
                panelState = panelState,
                onPlay = playInSeries,
                epg = epg,
                // null while the engine has no volume: no mute button then.
                muted = player.volume?.let { volume == 0f },
                onToggleMute = ::toggleMute,
            )
        }

        // The scale a pinch chose, with where it is kept, for a moment.
        scaleHint?.let { hint ->
            Text(
                tr(hint) + "\n" + scaleKind.note(),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            )
            LaunchedEffect(hint) {
                delay(1_500)
                scaleHint = null
            }
        }

        // When controls show, focus Play; when they hide, give the key handler back to
        // the root. An open panel manages its own focus.
        LaunchedEffect(controlsVisible, panel) {
            if (panel == null) {
                // requestFocus throws when the requester isn't attached to a composed node, e.g.
                // Play while the controls are still fading in. The failure is swallowed.
                try { if (controlsVisible) playFocus.requestFocus() else rootFocus.requestFocus() } catch (_: Throwable) {}
            }
        }

        // "Resumed from…" banner; its restart option undoes the auto-seek.
        resumedFromMs?.let { fromMs ->
            val dismiss: () -> Unit = remember(player) {
                {
                    // Restart seeks to 0 and drops the banner, undoing the resume seek.
                    player.seekTo(0L)
                    resumedFromMs = null
                    bump()
                }
            }
            ResumeBanner(
                fromMs,
                dismiss,
                Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 32.dp),
            )
        }

        // Series auto-continue chip, shown for the whole countdown; "Play now" jumps
        // ahead, "Stay" dismisses it.
        nextCountdown?.takeIf { !inPip }?.let { seconds ->
            episodeNext?.let { next ->
                NextEpisodeCard(
                    next,
                    currentSeriesName,
                    seconds,
                    { playEpisode(next) },
                    {
                        nextCountdown = null
                        showControls()
                    },
                    Modifier.align(Alignment.BottomEnd).padding(32.dp),
                )
            }
        }

        // Error card for playback failures.
        errorMessage?.takeIf { !inPip }?.let { message ->
            ErrorCard(
                message,
                {
                    // Clearing the message first lets the spinner and the controls auto-hide work
                    // again.
                    errorMessage = null
                    urlIndex = 0 // The load effect re-runs from candidate 0.
                    player.play()
                },
                onExit,
                Modifier.align(Alignment.Center),
            )
        }

        // Side panels. Mounted outside the controls' AnimatedVisibility so an auto-hide
        // can't pull its focused rows away.
        panel?.takeIf { !inPip }?.let { active ->
            SidePanel(
                active,
                player,
                // Changes whenever the track list does, so the panel re-reads it.
                player.tracksVersion,
                playable,
                progressStore,
                { kind: TrackKind, option: TrackOption ->
                    player.selectTrack(kind, option)
                    panel = null
                    showControls()
                },
                ::playEpisode,
                scale,
                { selected: VideoScale ->
                    scale = selected
                    // Persisted for the title when it has a scaleKey, otherwise (channels) for
                    // the kind of content.
                    if (scaleKey != null) scaleStore.set(scaleKey, selected) else scaleStore.set(scaleKind, selected)
                    panel = null
                    showControls()
                },
                Modifier.align(Alignment.CenterEnd),
            )
        }
    }

    // Take keyboard/D-pad focus for remote control navigation.
    LaunchedEffect(Unit) { try { rootFocus.requestFocus() } catch (_: Throwable) {} }
}

// ─────────────── Helpers shared by the screen, its listener and its actions ───────────────

internal fun showControls(controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    controlsVisible.value = true
    lastInteraction.longValue = System.currentTimeMillis()
}

internal fun togglePlay(player: PlayerEngine, controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    if (player.isPlaying) player.pause() else player.play()
    showControls(controlsVisible, lastInteraction)
}

// Live streams can't seek.
internal fun seekBy(
    live: Boolean,
    player: PlayerEngine,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
    deltaMs: Long,
) {
    if (live) return
    // Floored at 0 and capped at the duration only when it is known, e.g. position 5_000 with
    // -10_000 seeks to 0. positionMs is written at once so a second quick seek builds on this
    // target instead of the last 500 ms poll.
    val target = (positionMs.longValue + deltaMs).coerceAtLeast(0L)
    val capped = if (player.durationMs > 0) target.coerceAtMost(player.durationMs) else target
    player.seekTo(capped)
    positionMs.longValue = capped
    showControls(controlsVisible, lastInteraction)
}

/**
 * Records where [currentPlayable] stands in [progressStore]. [watched] records it at its full
 * length, as finished.
 */
internal fun saveProgress(
    player: PlayerEngine,
    progressStore: WatchProgressStore,
    currentPlayable: State<Playable?>,
    force: Boolean = false,
    watched: Boolean = false,
) {
    // Reads currentPlayable because this also runs from callbacks registered once per engine.
    // A playable without a watchKey is never saved, nor one whose length is not known yet.
    val p = currentPlayable.value ?: return
    val (kind, id) = p.watchKey ?: return
    val duration = player.durationMs.takeIf { it > 0L } ?: return
    val position = if (watched) duration else player.positionMs
    // An unforced save skips a zero position, so stopping before playback starts can't
    // overwrite stored progress with 0. Ends and episode switches pass force or watched.
    if (!force && position <= 0L) return
    // Episodes are recorded under the series name; films under their own title.
    val episode = p as? Playable.SeriesEpisode
    val posterUrl = when (p) {
        is Playable.Film -> p.movie.posterUrl
        is Playable.SeriesEpisode -> p.episode.imageUrl ?: p.series.coverUrl
        is Playable.Live -> null
    }
    progressStore.record(
        WatchProgress(
            kind, id, episode?.series?.name ?: p.title, episode?.series?.seriesId, episode?.episode?.season,
            episode?.episode?.number, posterUrl, position, duration, watched, 0L,
        ),
    )
}

// Religa no endereço atual; ao vivo não há posição para retomar.
internal fun reconnect(
    reconnector: Reconnector,
    player: PlayerEngine,
    currentUrls: State<List<HttpUrl>>,
    urlIndex: MutableIntState,
    currentPlayable: State<Playable>,
): Boolean = reconnector.reconnect(
    currentUrls.value.getOrNull(urlIndex.intValue),
    if (currentPlayable.value.isLive) null else player.positionMs.takeIf { it > 0L },
)

private fun playEpisode(
    onPlay: (Episode) -> Unit,
    currentPlayable: State<Playable?>,
    player: PlayerEngine,
    progressStore: WatchProgressStore,
    panel: MutableState<PlayerPanel?>,
    episode: Episode,
) {
    if (currentPlayable.value !is Playable.SeriesEpisode) return
    // Forced, so the episode being left is stored even at position 0 before the switch.
    saveProgress(player, progressStore, currentPlayable, force = true)
    panel.value = null
    onPlay(episode)
}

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
    epg: EpgState?,
    /** null hides the mute button (the engine has no volume). */
    muted: Boolean?,
    onToggleMute: () -> Unit,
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
                // Ao vivo: o programa no ar e o seguinte, quando o guia chegou.
                if (live) (epg as? EpgState.Ready)?.let { LiveProgrammeLines(it) }
            }
            muted?.let {
                Spacer(Modifier.width(18.dp))
                RoundPlayerButton(
                    if (it) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    if (it) tr("Voltar o som") else tr("Tirar o som"),
                    onToggleMute,
                    buttonSize = 52.dp,
                )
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
                            tr("Legendas: {0}", player.trackSummary(TrackKind.Subtitles).orEmpty()),
                            { onOpenPanel(PlayerPanel.Tracks(TrackKind.Subtitles)) },
                            icon = Icons.Outlined.ClosedCaption,
                        )
                    }
                    if (player.hasChoices(TrackKind.Audio)) {
                        PlayerChip(
                            tr("Áudio: {0}", player.trackSummary(TrackKind.Audio).orEmpty()),
                            { onOpenPanel(PlayerPanel.Tracks(TrackKind.Audio)) },
                            icon = Icons.Outlined.GraphicEq,
                        )
                    }
                }
                // The screen scale chip shows for live playback too: channels keep one scale.
                PlayerChip(
                    tr("Tela: {0}", tr(scale.label)),
                    { onOpenPanel(PlayerPanel.Scale) },
                    icon = Icons.Outlined.AspectRatio,
                )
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
                val progress = progressStore.items.collectAsStateWithLifecycle()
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
                val episodes = season?.episodes.orEmpty()
                // Each row says "Assistindo agora", "Assistido", what is left or its length; focus
                // goes to the playing episode.
                val item = remember(episodes, series, onSelectEpisode, progress) {
                    PlayerScreenSidePanelItem(episodes, series, onSelectEpisode, firstItem, progress)
                }
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(episodes.size) { i -> item(this, i) }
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
                    if (playable.watchKey != null) tr("Fica salvo para este vídeo.") else playable.scaleKind.note(),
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

/**
 * Linha de painel (faixa/legenda) sobre [FpCard]; mostra o indicador ▸ quando [selected].
 */
@Composable
internal fun PanelRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    FpCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        selected = selected,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A space instead of no text keeps a slot for the marker, so titles stay close to
            // aligned whether or not the row is selected.
            Text(if (selected) "▸" else " ", color = FpColors.rating, fontSize = 16.sp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column all width left after the marker, so a long title
            // wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = FpColors.textPrimary, fontSize = 16.sp)
                // A blank subtitle adds no second line, so a one-line row stays vertically
                // centred.
                if (!subtitle.isNullOrBlank()) Text(subtitle, color = FpColors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

/** Faixa "Continuando de …" com botão "Recomeçar". */
@Composable
private fun ResumeBanner(fromMs: Long, onRestart: () -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(14.dp))
            .padding(start = 18.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The formatted resume time fills the {0} slot of the translated text.
        Text(tr("Continuando de {0}", formatTime(fromMs)), color = Color.White, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(14.dp))
        PlayerChip(label = tr("Recomeçar"), onClick = onRestart)
    }
}

// A card offering to play the next episode with a countdown, and buttons
// to play now or cancel. The play button takes focus when the card appears.
@Composable
private fun NextEpisodeCard(
    episode: Episode,
    seriesName: String,
    seconds: Int,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same requester stays bound to the play button while seconds changes
    // recompose the card.
    val playFocus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .width(360.dp)
            .background(FpColors.surface.copy(alpha = 0.97f), RoundedCornerShape(18.dp))
            .padding(20.dp),
    ) {
        Text(tr("PRÓXIMO EPISÓDIO EM {0} s", seconds), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Two lines with ellipsis keep long titles from growing the fixed-width card.
        Text(tr("E{0} · {1}", episode.number, episodeTitle(episode, seriesName)), color = Color.White, style = MaterialTheme.typography.titleLarge,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FpPrimaryButton(tr("Assistir agora"), onPlayNow, modifier = Modifier.focusRequester(playFocus))
            FpSecondaryButton(tr("Cancelar"), onCancel)
        }
    }
    // Keyed on Unit so focus is requested once when the card enters composition, not again on each
    // countdown tick. It runs after composition, once the requester is attached. runCatching drops
    // the exception requestFocus throws if it is not attached.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
}

/**
 * Cartão de erro de reprodução com as ações "Tentar de novo" e "Voltar".
 * O foco inicial vai para o botão de tentar de novo.
 */
@Composable
private fun ErrorCard(
    message: String,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same requester survives recompositions; a new instance each time would
    // detach from the button and the focus request would miss.
    val primaryFocus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .width(460.dp)
            .background(FpColors.surface.copy(alpha = 0.97f), RoundedCornerShape(18.dp))
            .padding(24.dp),
    ) {
        Text(
            tr("Não foi possível reproduzir"),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(message, color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FpPrimaryButton(
                text = tr("Tentar de novo"),
                onClick = onRetry,
                modifier = Modifier.focusRequester(primaryFocus),
            )
            FpSecondaryButton(text = tr("Voltar"), onClick = onBack)
        }
    }
    // Runs once when the card enters composition, after the button's focusRequester is attached.
    // requestFocus throws IllegalStateException if the requester is not attached to any node, so
    // runCatching turns that into a no-op instead of a crash.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
}

// ─────────────────────────── Helpers ───────────────────────────

private fun readScale(scaleMode: MutableState<VideoScale>): VideoScale = scaleMode.value

/**
 * Writing the state value recomposes every composable that reads scaleMode.
 */
private fun writeScale(scaleMode: MutableState<VideoScale>, value: VideoScale) {
    scaleMode.value = value
}

/**
 * Null when nothing is currently loaded.
 */
private fun readCurrentPlayable(currentPlayable: State<Playable?>): Playable? = currentPlayable.value

// Controls overlay shown inside the player's animated visibility block.
@Composable
private fun AnimatedVisibilityScope.PlayerControls(
    playable: Playable,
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
    onPlay: (Episode) -> Unit,
    epg: EpgState?,
    muted: Boolean?,
    onToggleMute: () -> Unit,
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
            saveProgress(player, progressStore, currentPlayableState)
            onExit()
        },
        onTogglePlay = PlayerScreenTogglePlayAction(player, controlsVisibleState, lastInteractionState),
        // Example: at 55_000 ms with +10_000 and duration 60_000, the seek goes to 60_000; at
        // 5_000 ms with −10_000, it goes to 0.
        onSeekBy = PlayerScreenSeekAction(live, player, positionMsState, controlsVisibleState, lastInteractionState),
        onSeekTo = {
            player.seekTo(it)
            positionMsState.longValue = it
            lastInteractionState.longValue = System.currentTimeMillis()
        },
        onOpenPanel = {
            panelState.value = it
            lastInteractionState.longValue = System.currentTimeMillis()
        },
        onNext = {
            episodeNext?.let { next ->
                playEpisode(onPlay, currentPlayableState, player, progressStore, panelState, next)
            }
        },
        epg = epg,
        muted = muted,
        onToggleMute = onToggleMute,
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

// Track list shown inside the side panel's LazyColumn; the first row takes the initial focus.
private fun androidx.compose.foundation.lazy.LazyListScope.sidePanelTracks(
    options: List<TrackOption>,
    panel: PlayerPanel,
    firstItem: FocusRequester,
    onSelectTrack: (TrackKind, TrackOption) -> Unit,
) {
    // With no options, firstItem is never attached.
    items(options.size) { i ->
        val option = options[i]
        // The cast runs only when the row is clicked, so this list must be shown only while the
        // panel is PlayerPanel.Tracks; any other panel makes the click throw. The lambda is
        // remembered against all three inputs so each row keeps the same instance until one of
        // them changes.
        val onClick = remember(onSelectTrack, panel, option) { { onSelectTrack((panel as PlayerPanel.Tracks).kind, option) } }
        PanelRow(
            title = option.label,
            subtitle = null,
            selected = option.selected,
            onClick = onClick,
            modifier = if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}

// Episode list of the current season, keyed by episode id.
private fun androidx.compose.foundation.lazy.LazyListScope.sidePanelEpisodes(
    season: Season?,
    ep: Playable.SeriesEpisode,
    onSelectEpisode: (Episode) -> Unit,
    firstItem: FocusRequester,
    progress: State<Map<String, Float>>,
) {
    // A null season gives no rows, so firstItem is never attached to anything.
    val episodes = season?.episodes ?: emptyList()
    // Episode ids must be unique within the season, because LazyColumn rejects duplicate keys.
    items(count = episodes.size, key = { episodes[it].id }) { i ->
        val episode = episodes[i]
        SidePanelEpisodeRow(
            episode = episode,
            frac = progress.value["series:${ep.series.seriesId}:${episode.id}"] ?: 0f,
            onClick = onSelectEpisode,
            modifier = if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}

/**
 * One episode row with its number, title, optional duration and watch-progress marker.
 */
@Composable
private fun SidePanelEpisodeRow(
    episode: Episode,
    frac: Float,
    onClick: (Episode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = { onClick(episode) },
        shape = RoundedCornerShape(10.dp),
        color = Color.Transparent,
        contentColor = Color.White,
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "E${episode.number}. ${episode.title}",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                episode.durationSeconds?.let {
                    // Integer division truncates, so 3599 s shows "59 min" and anything under 60 s
                    // shows "0 min".
                    Text("${it / 60} min", color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // At 0.05 through 0.95 inclusive a progress ring is drawn. Above 0.95 a check is
            // drawn, and below 0.05 nothing is. For example, 0.5 gives a half ring, exactly 0.95
            // still gives a ring, and 0.96 gives the check.
            if (frac in 0.05f..0.95f) {
                CircularProgressIndicator(
                    progress = { frac },
                    strokeWidth = 3.dp,
                    color = FpColors.primaryBright,
                    trackColor = FpColors.surfaceRaised,
                    modifier = Modifier.width(28.dp),
                )
            } else if (frac >= 0.95f) {
                Icon(Icons.Filled.Check, contentDescription = "Watched", tint = FpColors.primaryBright)
            }
        }
    }
}

// Content of the card drawn by PanelRow: title, optional subtitle and a check mark when selected.
@Composable
private fun ColumnScope.PanelRowContent(
    selected: Boolean,
    title: String,
    subtitle: String?,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = FpColors.primaryBright)
    }
}

// ─────────────────────────── Controls ───────────────────────────

/** A round transport button; [primary] fills it with the brand colour (play/pause). */
@Composable
private fun RoundPlayerButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp,
    primary: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .size(buttonSize)
            .clip(CircleShape)
            .background(if (primary) FpColors.primary else Color.White.copy(alpha = 0.14f))
            .border(2.dp, if (focused) FpColors.primaryBright else Color.Transparent, CircleShape)
            .clickable(interactionSource = interaction, indication = ripple(), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = Color.White, modifier = Modifier.size(buttonSize * 0.5f))
    }
}

/** A pill-shaped chip of the controls' bottom row, with an optional icon on either side. */
@Composable
private fun PlayerChip(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    primary: Boolean = false,
) {
    val shape = RoundedCornerShape(50)
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (primary) FpColors.primary else Color.White.copy(alpha = 0.14f))
            .border(2.dp, if (focused) FpColors.primaryBright else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = ripple(), onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp)) }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        trailingIcon?.let { Icon(it, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp)) }
    }
}

/**
 * The seek bar: played and buffered parts over the track. A click or a drag seeks there; with the
 * bar focused, Left/Right go to [onArrowKey].
 */
@Composable
private fun PlayerSeekBar(
    positionMs: Long,
    bufferedMs: Long,
    durationMs: Long,
    onSeekTo: (Long) -> Unit,
    onArrowKey: (forward: Boolean) -> Unit,
    modifier: Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val currentDuration by rememberUpdatedState(durationMs)
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)
    fun seekAt(x: Float, width: Int) {
        if (width > 0 && currentDuration > 0) currentOnSeekTo((x / width).coerceIn(0f, 1f).times(currentDuration).toLong())
    }
    Canvas(
        modifier = modifier
            .height(24.dp)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    Key.DirectionRight -> { onArrowKey(true); true }
                    Key.DirectionLeft -> { onArrowKey(false); true }
                    else -> false
                }
            }
            .focusable(interactionSource = interaction)
            .pointerInput(Unit) { detectTapGestures { seekAt(it.x, size.width) } }
            .pointerInput(Unit) { detectHorizontalDragGestures { change, _ -> seekAt(change.position.x, size.width) } },
    ) {
        val y = size.height / 2
        val stroke = if (focused) 6.dp.toPx() else 4.dp.toPx()
        fun x(ms: Long) = size.width * (ms.toFloat() / durationMs).coerceIn(0f, 1f)
        drawLine(Color.White.copy(alpha = 0.25f), Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
        drawLine(Color.White.copy(alpha = 0.45f), Offset(0f, y), Offset(x(bufferedMs), y), stroke, StrokeCap.Round)
        drawLine(FpColors.primaryBright, Offset(0f, y), Offset(x(positionMs), y), stroke, StrokeCap.Round)
        drawCircle(Color.White, radius = if (focused) 9.dp.toPx() else 7.dp.toPx(), center = Offset(x(positionMs), y))
    }
}

/** The live channel's programme now on air and the one after it, from its guide. */
@Composable
private fun LiveProgrammeLines(epg: EpgState.Ready) {
    val now = System.currentTimeMillis() / 1000
    val current = epg.current(now)
    val next = epg.upcoming(now).firstOrNull { it != current }
    current?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("AGORA"), color = FpColors.live, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(8.dp))
            Text(it.title, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    next?.let {
        val at = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(it.startEpochSeconds).atZone(ZoneId.systemDefault()))
        Text(tr("A seguir: {0} · {1}", at, it.title), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The focus mark of the side panel's clickable rows: a bright frame while focused. */
@Composable
private fun tvCardBorder(): Indication = FocusFrame

private object FocusFrame : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = FocusFrameNode(interactionSource)
    override fun equals(other: Any?) = other === this
    override fun hashCode() = javaClass.hashCode()
}

private class FocusFrameNode(private val source: InteractionSource) : Modifier.Node(), DrawModifierNode {
    private var focused = false

    override fun onAttach() {
        coroutineScope.launch {
            source.interactions.collect {
                when (it) {
                    is FocusInteraction.Focus -> focused = true
                    is FocusInteraction.Unfocus -> focused = false
                    else -> return@collect
                }
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        // The row's clip rounds the frame.
        if (focused) drawRect(FpColors.primaryBright.copy(alpha = 0.9f), style = Stroke(2.dp.toPx()))
    }
}
