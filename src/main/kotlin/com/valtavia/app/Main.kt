package com.valtavia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.runtime.collectAsState
import coil3.SingletonImageLoader
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.AppConfig
import com.valtavia.app.platform.DesktopBack
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.platform.PlatformActions
import com.valtavia.app.platform.buildImageLoader
import com.valtavia.app.platform.desktopPlatform
import com.valtavia.app.player.LocalPictureInPicture
import com.valtavia.app.player.LocalPipControls
import com.valtavia.app.player.PipCommand
import com.valtavia.app.player.PipControls
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.Overlay
import com.valtavia.app.ui.ValtaViaApp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.ValtaViaTheme
import java.util.Properties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A setting from a system property (`-Dvaltavia.accessApi=...`) or else the environment (`VALTAVIA_ACCESS_API`). */
private fun setting(name: String, env: String): String =
    System.getProperty("valtavia.$name") ?: System.getenv(env) ?: ""

/**
 * The start: the partner API and the site come from settings (blank hides what needs them), the
 * version from the build.
 */
fun main() {
    val version = Properties().apply {
        AppConfig::class.java.getResourceAsStream("/valtavia/version.properties")?.use(::load)
    }
    val config = AppConfig(
        accessApi = setting("accessApi", "VALTAVIA_ACCESS_API"),
        siteUrl = setting("siteUrl", "VALTAVIA_SITE_URL"),
        versionCode = version.getProperty("versionCode")?.toIntOrNull() ?: 0,
        versionName = version.getProperty("versionName") ?: "0",
    )
    val platform = desktopPlatform(config)
    I18n.init(platform.prefs("app"))
    SingletonImageLoader.setSafe { buildImageLoader(it, platform.cacheDir) }
    val vm = AppViewModel(platform)
    // AppUpdater expects the automatic check once per session, from the start.
    vm.updater.check()

    application {
        val windowState = rememberWindowState(size = DpSize(1280.dp, 760.dp))
        val actions = remember { WindowActions(::exitApplication) }
        val pipControls = remember { PipControls() }
        // Read outside the windows, where there is no lifecycle owner.
        val ui by vm.uiState.collectAsState()
        val overlays by vm.overlays.collectAsState()
        // Picture-in-Picture: with the setting on, minimising the window while the player shows
        // shrinks it, player and all, into a small window on top at the bottom right. Closing,
        // maximising or minimising the small window, or the player leaving, brings back the window's
        // placement, place and size (minimised, it comes back full when restored). Each step waits a
        // frame, since a size or place is applied only to a floating window.
        var fullWindow by remember { mutableStateOf<Triple<WindowPlacement, WindowPosition, DpSize>?>(null) }
        val inPip = fullWindow != null
        val pipWanted = ui.prefs.pictureInPicture && overlays.lastOrNull() is Overlay.Player
        val scope = rememberCoroutineScope()
        fun leavePip() = scope.launch {
            val (placement, position, size) = fullWindow ?: return@launch
            fullWindow = null
            windowState.placement = WindowPlacement.Floating
            withFrameNanos {}
            windowState.position = position
            windowState.size = size
            withFrameNanos {}
            windowState.placement = placement
        }
        LaunchedEffect(windowState.isMinimized) {
            if (windowState.isMinimized && inPip) {
                leavePip()
            } else if (windowState.isMinimized && pipWanted) {
                fullWindow = Triple(windowState.placement, windowState.position, windowState.size)
                scope.launch {
                    windowState.isMinimized = false
                    withFrameNanos {}
                    windowState.placement = WindowPlacement.Floating
                    withFrameNanos {}
                    windowState.size = DpSize(480.dp, 270.dp)
                    windowState.position = WindowPosition(Alignment.BottomEnd)
                }
            }
        }
        LaunchedEffect(windowState.placement, pipWanted) {
            if (inPip && (windowState.placement != WindowPlacement.Floating || !pipWanted)) leavePip()
        }

        Window(
            onCloseRequest = { if (inPip) leavePip() else exitApplication() },
            state = windowState,
            title = "ValtaVia",
            alwaysOnTop = inPip,
            // Esc is the desktop's Back: the innermost enabled BackHandler takes it.
            onPreviewKeyEvent = { it.key == Key.Escape && it.type == KeyEventType.KeyDown && DesktopBack.dispatch() },
        ) {
            AppWindowContent(vm, actions, pipControls, inPip)
        }
    }
}

/** The window's [PlatformActions]: a message shows for a moment at the bottom; exit closes the program. */
class WindowActions(private val exit: () -> Unit) : PlatformActions {
    var message by mutableStateOf<String?>(null)

    override fun showMessage(text: String) { message = text }

    override fun exitApp() = exit()
}

/** What a window of the program draws: the app with what the start hands it, and the message of [actions]. */
@Composable
fun AppWindowContent(vm: AppViewModel, actions: WindowActions, pipControls: PipControls, inPip: Boolean) {
    CompositionLocalProvider(
        LocalPlatformActions provides actions,
        LocalPipControls provides pipControls,
        LocalPictureInPicture provides inPip,
    ) {
        ValtaViaTheme {
            Box(Modifier.fillMaxSize()) {
                ValtaViaApp(vm)
                if (inPip) PipButtons(pipControls, Modifier.align(Alignment.BottomCenter))
                actions.message?.let { text ->
                    LaunchedEffect(text) { delay(4_000); actions.message = null }
                    Text(
                        text,
                        color = FpColors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(32.dp)
                            .background(FpColors.surfaceRaised, RoundedCornerShape(12.dp))
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/** The PiP window's own transport buttons, driven by what the player publishes. */
@Composable
private fun PipButtons(pip: PipControls, modifier: Modifier) {
    val state = pip.state ?: return
    Row(
        modifier.padding(8.dp).background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(24.dp)),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (state.seekable) {
            IconButton(onClick = { pip.onCommand?.invoke(PipCommand.Back10) }) {
                Icon(Icons.Filled.Replay10, contentDescription = null, tint = Color.White)
            }
        }
        IconButton(onClick = { pip.onCommand?.invoke(PipCommand.TogglePlay) }) {
            Icon(if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White)
        }
        if (state.seekable) {
            IconButton(onClick = { pip.onCommand?.invoke(PipCommand.Forward10) }) {
                Icon(Icons.Filled.Forward10, contentDescription = null, tint = Color.White)
            }
        }
    }
}
