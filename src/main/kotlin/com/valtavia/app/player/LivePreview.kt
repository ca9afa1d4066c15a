package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valtavia.app.data.LiveFormat
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.xtream.XtreamCredentials
import kotlinx.coroutines.delay

/**
 * Inline preview of a live channel. The candidate URLs are built from [channel] +
 * [credentials] in the given [liveFormat]; when one fails the next candidate is tried.
 * A play affordance shows until the engine reports ready. Pauses/resumes with the app
 * lifecycle. The preview is clipped to [cornerRadius].
 */
@Composable
fun LivePreview(
    channel: LiveChannel,
    credentials: XtreamCredentials,
    modifier: Modifier = Modifier,
    playButtonSize: Dp = 64.dp,
    cornerRadius: Dp = 0.dp,
    liveFormat: LiveFormat = LiveFormat.Ts,
) {
    val player = rememberPlayerEngine()
    var ready by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var urlIndex by remember { mutableIntStateOf(0) }
    // Remembers which stream was last set up, so the load effect can tell a channel change from a
    // fallback step on the same channel.
    var loadedFor by remember { mutableStateOf<Long?>(null) }
    // Keyed on streamId, not the channel object, so recomposing with an equal id keeps the same
    // candidate list.
    val urls = remember(channel.streamId, credentials, liveFormat) {
        Playable.Live(channel).urls(credentials, liveFormat)
    }
    // latest candidate list for the long-lived listener, plus a reconnector to heal
    // transient drops on the working URL before hopping to the next candidate
    val currentUrls = rememberUpdatedState(urls)
    val rScope = rememberCoroutineScope()
    val reconnector = remember(player) { Reconnector(rScope, player) }

    DisposableEffect(player) {
        player.listener = object : PlayerEngine.Listener {
            override fun onPlayingChanged(playing: Boolean) {
                if (playing) reconnector.playing()
            }
            override fun onError(error: PlaybackError) {
                // The reconnector gets the first chance. Only when it declines does the preview
                // advance to the next candidate.
                if (reconnector.reconnect(currentUrls.value.getOrNull(urlIndex), null)) return
                // After the last candidate fails, nothing more is loaded until the channel
                // changes, because that is the only place `failed` is cleared.
                if (urlIndex < currentUrls.value.lastIndex) urlIndex++ else failed = true
            }
            override fun onEnded() {
                // A live stream ending is handled like a network drop, so it takes the same
                // reconnect-then-fallback path.
                onError(PlaybackError(PlayerFailure.Network))
            }
        }
        // The listener is detached before release, so no callback fires against a released engine.
        onDispose { player.listener = null; player.release() }
    }

    // hide the play affordance once the engine reports Ready
    LaunchedEffect(player.status) {
        // `ready` is only ever set here. It returns to false only on a channel change.
        if (player.status == PlaybackStatus.Ready) ready = true
    }

    // (re)load on channel change or URL fallback
    LaunchedEffect(channel.streamId, urlIndex) {
        if (loadedFor != channel.streamId) {
            loadedFor = channel.streamId
            reconnector.reset()           // fresh channel → fresh backoff budget
            player.stop()
            ready = false
            failed = false
            // The re-keyed run finds `loadedFor` already matching, so it skips the debounce and
            // loads candidate 0 straight away.
            if (urlIndex != 0) { urlIndex = 0; return@LaunchedEffect } // re-key → fresh run from 0
            // A key change cancels this run during the delay, so only the last channel reached is
            // loaded.
            delay(800) // debounce so rapid channel-hopping doesn't cascade
        }
        reconnector.reset()               // about to load a fresh URL
        player.load(urls[urlIndex])
    }

    // pause/resume with the app lifecycle
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { if (pauseWhenAppHidden) player.pause() }
    // Resumes only after the stream was ready once, so lifecycle events never start a preview that
    // never loaded.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { if (pauseWhenAppHidden && ready) player.play() }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Brush.linearGradient(listOf(Color(0xFF173E86), Color(0xFF0B1D45))))
    ) {
        VideoSurface(
            player,
            fit = VideoFit.Fit,
            subtitleBottomFraction = 0.08f,
            preview = true,
            modifier = Modifier.fillMaxSize(),
        )
        if (!ready) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(playButtonSize)
                    .shadow(24.dp, CircleShape, ambientColor = FpColors.primary, spotColor = FpColors.primary)
                    .background(FpColors.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = tr("Assistir"),
                    modifier = Modifier.size(playButtonSize * 0.55f),
                    tint = Color.White,
                )
            }
            // spinner around the play button while the stream buffers
            if (!failed && player.status == PlaybackStatus.Buffering) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(playButtonSize + 16.dp),
                    color = Color.White.copy(alpha = 0.7f),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
