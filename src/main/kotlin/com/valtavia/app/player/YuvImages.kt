package com.valtavia.app.player

import org.jetbrains.skia.Image

/**
 * The three planes of one YUV frame, as Skia Images.
 *
 * [YuvShader] samples the [u] and [v] planes at half the frame's coordinates, and [height] decides
 * the colour basis. Closing releases all three planes.
 */
internal class YuvImages(
    val width: Int,
    val height: Int,
    val y: Image,
    val u: Image,
    val v: Image
) : AutoCloseable {
    /**
     * Releases y, u and v in that order; an exception from one skips the rest.
     */
    override fun close() {
        y.close()
        u.close()
        v.close()
    }
}
