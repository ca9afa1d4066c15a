package com.valtavia.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.xtream.XtreamCredentials
import kotlinx.coroutines.delay

@Composable
fun PlayerScreen(
    playable: Playable,
    credentials: XtreamCredentials,
    progressStore: WatchProgressStore,
    scaleStore: VideoScaleStore,
    prefs: AppPrefs,
    /** True on TV: a back press while the controls are showing hides them first. */
    isTv: Boolean,
    /** Plays another item (e.g. the next episode) in place of this one. */
    onPlay: (Playable) -> Unit,
    onExit: () -> Unit,
) {
    // Per-title video-scale memory: the key carries the item kind so the same id can
    // mean both a movie and a channel.
    val scaleKey = playable.watchKey?.let { (kind, id) -> "${kind.name}:$id" }
    // Keyed on scaleKey, so moving to another title reloads its stored scale. No key or no stored
    // value falls back to Fit.
    var scale by remember(scaleKey) {
        mutableStateOf(if (scaleKey != null) scaleStore.get(scaleKey) ?: VideoScale.Fit else VideoScale.Fit)
    }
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
    val isPlaying = player.isPlaying
    var positionMs by remember { mutableLongStateOf(0L) }
    var bufferedMs by remember { mutableLongStateOf(0L) }
    var controlsVisible by remember { mutableStateOf(true) }
    // The mini (Picture-in-Picture) window composes this same screen; the overlays
    // check this and step aside, leaving the bare picture.
    val inPip = LocalPictureInPicture.current
    var lastInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Index into the URL list; a failing endpoint falls over to the next candidate.
    var urlIndex by remember { mutableIntStateOf(0) }
    // The playable the current load belongs to.
    var loadedFor by remember { mutableStateOf<Playable?>(null) }
    // Resume position for the content just started, shown in a banner so the auto-seek
    // isn't a surprise. null = the current content wasn't resumed.
    var resumedFromMs by remember { mutableStateOf<Long?>(null) }
    // Series auto-continue countdown in seconds (null = no countdown running).
    var nextCountdown by remember { mutableStateOf<Int?>(null) }

    // Auto-reconnect for mid-stream drops.
    val scope = rememberCoroutineScope()
    val reconnector = remember(player) { Reconnector(scope, player) }

    val urls = remember(playable, credentials) {
        playable.urls(credentials, prefs.liveFormat)
    }
    val currentUrls = rememberUpdatedState(urls)

    val live = playable.isLive()
    val currentEpisode = playable as? Playable.SeriesEpisode
    val episodeNext = currentEpisode?.next
    val currentSeriesName = currentEpisode?.series?.name ?: ""

    fun bump() {
        lastInteraction = System.currentTimeMillis()
    }

    fun showControls() {
        controlsVisible = true
        bump()
    }

    fun togglePlay() {
        if (player.isPlaying) player.pause() else player.play()
        showControls()
    }

    // Live streams can't seek.
    fun seekBy(deltaMs: Long) {
        if (live) return
        // Clamped at 0 only, e.g. position 5_000 with -10_000 seeks to 0. positionMs is written at
        // once so a second quick seek builds on this target instead of the last 500 ms poll.
        val target = (positionMs + deltaMs).coerceAtLeast(0L)
        player.seekTo(target)
        positionMs = target
        showControls()
    }

    fun saveProgress(force: Boolean = false) {
        // Reads currentPlayable because this also runs from callbacks registered once per engine.
        // A playable without a watchKey is never saved.
        val (kind, id) = currentPlayable.value.watchKey ?: return
        val position = player.positionMs
        // An unforced save skips a zero position, so stopping before playback starts can't
        // overwrite stored progress with 0. Ends, disposal and episode switches pass force.
        if (!force && position <= 0L) return
        progressStore.save(kind, id, position, player.durationMs)
    }

    fun playEpisode(episode: Episode) {
        val current = currentPlayable.value as? Playable.SeriesEpisode ?: return
        // Forced, so the episode being left is stored even at position 0 before the switch.
        saveProgress(force = true)
        panel = null
        onPlay(current.copy(episode = episode))
    }

    // Bind the mini player's media controls and publish its state. A live stream has
    // no meaningful seek bar, so it's reported as not seekable.
    val pip = LocalPipControls.current
    if (pip != null) {
        // rememberUpdatedState lets the handler, registered once per pip, always call the latest
        // togglePlay/seekBy, which capture live from this composition.
        val onPipCommand by rememberUpdatedState { command: PipCommand ->
            when (command) {
                PipCommand.PlayPause -> togglePlay()
                PipCommand.SeekBack -> seekBy(-10_000L)
                PipCommand.SeekForward -> seekBy(10_000L)
            }
        }
        DisposableEffect(pip) {
            pip.setCommandHandler { onPipCommand(it) }
            // Detaches the handler so the mini window never calls into a screen that has left
            // composition.
            onDispose { pip.setCommandHandler(null) }
        }
        LaunchedEffect(pip, isPlaying, live) {
            pip.setState(PipState(isPlaying, !live))
        }
    }

    // Playback observer: ends start the series countdown, failures go to the
    // reconnector, then to the next URL, then to the error card.
    DisposableEffect(player) {
        player.onEnded = {
            saveProgress(force = true)
            val current = currentPlayable.value
            if (current is Playable.SeriesEpisode && current.next != null && currentPrefs.value.autoPlayNext) {
                // Ten one-second ticks from the countdown effect, then the next episode plays.
                // autoPlayNext comes from currentPrefs because this callback outlives prefs
                // changes.
                nextCountdown = 10
            }
            showControls()
        }
        player.onError = { message ->
            if (!reconnector.tryReconnect(currentUrls.value[urlIndex])) {
                if (urlIndex < currentUrls.value.lastIndex) {
                    urlIndex++
                } else {
                    errorMessage = message
                    showControls()
                }
            }
        }
        // Forced save first, while the engine still reports the final position, then the callbacks
        // are detached so they can't touch disposed state.
        onDispose {
            saveProgress(force = true)
            player.onEnded = null
            player.onError = null
        }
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
    val handleBack = isTv && controlsVisible && panel == null && errorMessage == null && isPlaying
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
            VlcControls(
                playable = playable,
                isLive = live,
                isPlaying = isPlaying,
                player = player,
                nextEpisode = episodeNext,
                nextPlayFocus = playFocus,
                onNext = episodeNext?.let { next ->
                    {
                        playEpisode(next)
                    }
                },
                positionMs = positionMs,
                bufferedMs = bufferedMs,
                currentScale = scale,
                onTogglePlay = { togglePlay() },
                onSeekBy = { seekBy(it) },
                onOpenPanel = { panel = it; bump() },
                onBack = {
                    saveProgress()
                    onExit()
                },
            )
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
                    // Persisted only when the title has a scaleKey. Otherwise the choice lasts
                    // only while this title stays on screen.
                    if (scaleKey != null) scaleStore.set(scaleKey, selected)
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
