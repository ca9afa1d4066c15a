package com.valtavia.app.player

import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder
import org.jetbrains.skia.Shader

/**
 * The YUV shader: converts the three planes of a [YuvImages] frame to RGB in a Skia runtime effect.
 *
 * The chroma planes are sampled at half the frame's coordinates. The colour matrix follows the
 * frame height: BT.709 from 720 lines up, BT.601 below.
 */
internal object YuvShader {
    /**
     * Linear filtering smooths the half-resolution chroma planes; no mipmaps are built.
     */
    private val sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)
    private val effect by lazy {
        // Values are read in 0..1, so 0.0627451 is 16/255 and 1.1643836 is 255/219: luma byte 16
        // maps to 0 and 235 to 1. Chroma is centred on 128/255 and scaled by 255/224.
        RuntimeEffect.makeForShader(
            """
            uniform shader yPlane;
            uniform shader uPlane;
            uniform shader vPlane;
            uniform float4 k; // R←V, G←U, G←V, B←U
            half4 main(float2 p) {
                float y = (yPlane.eval(p).r - 0.0627451) * 1.1643836;
                float u = (uPlane.eval(p * 0.5).r - 0.5019608) * 1.1383929;
                float v = (vPlane.eval(p * 0.5).r - 0.5019608) * 1.1383929;
                return half4(saturate(half3(y + k.x * v, y - k.y * u - k.z * v, y + k.w * u)), 1.0);
            }
            """.trimIndent()
        )
    }

    /** The YUV shader for one frame. */
    fun shader(frame: YuvImages): Shader {
        // Each call builds a new builder bound to this frame's planes; only the compiled effect is
        // shared.
        val builder = RuntimeShaderBuilder(effect)
        builder.child("yPlane", frame.y.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, sampling))
        builder.child("uPlane", frame.u.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, sampling))
        builder.child("vPlane", frame.v.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, sampling))
        // Heights from 720 up use BT.709 coefficients, lower ones BT.601.
        if (frame.height >= 720) {
            // k is (2(1−Kr), G from U, G from V, 2(1−Kb)); for example 1.5748 = 2(1−0.2126) and
            // 1.402 = 2(1−0.299).
            builder.uniform("k", 1.5748f, 0.1873f, 0.4681f, 1.8556f)
        } else {
            builder.uniform("k", 1.402f, 0.344136f, 0.714136f, 1.772f)
        }
        return builder.makeShader()
    }
}
