package com.valtavia.app.player

import org.jetbrains.skia.Paint
import org.jetbrains.skia.Shader

/**
 * The frame currently on screen, with the shader and paint built from its planes.
 */
internal class CurrentFrame : AutoCloseable {

    private var tick = -1L
    private var images: YuvImages? = null
    private var shader: Shader? = null
    private var paint: Paint? = null

    val width: Int get() = images?.width ?: 0
    val height: Int get() = images?.height ?: 0

    /** The paint for [newTick], rebuilding only when VLC has committed a new frame. */
    fun paintFor(newTick: Long, frames: VideoFrames): Paint? {
        // Equal ticks reuse the paint built earlier, so a frame is snapshotted and converted at
        // most once per tick.
        if (newTick != tick) {
            // With no snapshot yet, the old paint stays and tick is left unchanged, so the next
            // call for this tick tries again.
            val next = frames.snapshot() ?: return paint
            close()
            tick = newTick
            images = next
            shader = YuvShader.shader(next)
            paint = Paint().apply { this.shader = this@CurrentFrame.shader }
        }
        return paint
    }

    /**
     * Closes what was built last first: paint, then shader, then the planes they came from.
     */
    override fun close() {
        paint?.close()
        paint = null
        shader?.close()
        shader = null
        images?.close()
        images = null
    }
}
