package com.valtavia.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Native
import org.jetbrains.skia.Rect

/** kernel32 binding for power management; null where it can't be loaded. */
private val windowsPower: WindowsPower? by lazy {
    // Catches Throwable so that link errors, which are not Exceptions, also give null.
    try {
        Native.load("kernel32", WindowsPower::class.java)
    } catch (e: Throwable) {
        null
    }
}

/**
 * Whether playback should pause when the app is hidden.
 */
var pauseWhenAppHidden: Boolean = false
    private set

/** Builds the player engine through [VlcRuntime]; falls back to [MissingVlcEngine] if unavailable. */
@Composable
fun rememberPlayerEngine(): PlayerEngine = remember {
    val runtime = VlcRuntime.get()
    if (runtime != null) VlcEngine(runtime.lib, runtime.instance) else MissingVlcEngine()
}

/**
 * Renders the engine's video frames through a single [Canvas], scaled
 * according to [fit] and centred in the available space.
 */
@Composable
fun VideoSurface(
    engine: PlayerEngine,
    fit: VideoFit,
    subtitleBottomFraction: Float,
    preview: Boolean,
    modifier: Modifier = Modifier,
) {
    val vlc = engine as? VlcEngine
    val frames = vlc?.frames

    // Redraw when the engine delivers a new frame.
    val rev = remember { mutableLongStateOf(0L) }
    // Keyed on frames, so a new engine restarts the poll loop.
    LaunchedEffect(frames) {
        if (frames == null) return@LaunchedEffect
        while (true) {
            // Suspends until the next display frame, so the counter is polled once per frame. The
            // state is written only on change, which avoids needless redraws.
            withFrameNanos { }
            val current = frames.counter.get()
            if (current != rev.longValue) rev.longValue = current
        }
    }

    val current = remember { CurrentFrame() }
    DisposableEffect(Unit) {
        onDispose { current.close() }
    }

    val background = if (preview) Color.Transparent else Color.Black
    Canvas(modifier.background(background)) {
        // Zero means no frame has arrived yet, so only the background is drawn.
        if (rev.longValue == 0L) return@Canvas
        val paint = frames?.let { current.paintFor(rev.longValue, it) } ?: return@Canvas
        val vw = current.width.toFloat()
        val vh = current.height.toFloat()
        val cw = size.width
        val ch = size.height
        val sx = cw / vw
        val sy = ch / vh
        val (drawW, drawH) = when (fit) {
            // Fit: whole frame; Crop: fill, cropped; Stretch: fill the canvas.
            VideoFit.Fit -> minOf(sx, sy).let { vw * it to vh * it }
            VideoFit.Crop -> maxOf(sx, sy).let { vw * it to vh * it }
            VideoFit.Stretch -> cw to ch
        }
        // Offsets go negative under Crop. For example, a 1920x1080 frame on a 1000x1000 canvas is
        // scaled to 1777.8x1000, so left is -388.9. The clip keeps the overflow inside the canvas.
        val left = (cw - drawW) / 2f
        val top = (ch - drawH) / 2f

        drawContext.canvas.nativeCanvas.apply {
            save()
            clipRect(Rect.makeWH(cw, ch))
            translate(left, top)
            scale(drawW / vw, drawH / vh)
            // The frame is drawn as one rect filled with the frame's paint.
            drawRect(Rect.makeWH(vw, vh), paint)
            restore()
        }
    }
}

/**
 * Keeps the system and display awake while the player is shown, through
 * SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED);
 * the state is cleared again when the composition leaves.
 */
@Composable
fun PlayerWindowEffects() {
    DisposableEffect(Unit) {
        windowsPower?.SetThreadExecutionState(0x80000003.toInt())
        // ES_CONTINUOUS alone clears the system and display flags set above. toInt keeps the high
        // bit, giving a negative Int.
        onDispose { windowsPower?.SetThreadExecutionState(0x80000000.toInt()) }
    }
}
