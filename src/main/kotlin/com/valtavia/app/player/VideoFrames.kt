package com.valtavia.app.player

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Entrega de frames do libVLC por **callbacks** de formato, com os planos
 * Y/U/V em buffers compartilhados.
 *
 * - `lock` fornece endereços estáveis para os planos; libVLC decodifica dentro deles.
 * - `display` promove o frame pronto; `snapshot()` o embrulha em imagens Skia.
 * - O pool de 3 buffers deixa o libVLC escrever um frame novo sem tocar no pronto nem no mostrado.
 */
internal class VideoFrames {

    class Buffer(val width: Int, val height: Int) : AutoCloseable {
        /**
         * I420 halves both axes, rounding up. Width 1921 gives chromaWidth 961.
         */
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        /**
         * Rounds up to a multiple of 32. 961 becomes 992, and 1920 stays 1920.
         */
        val pitchY = align(width)
        val pitchC = align(chromaWidth)
        val y = Data.makeUninitialized(pitchY * height)
        val u = Data.makeUninitialized(pitchC * chromaHeight)
        val v = Data.makeUninitialized(pitchC * chromaHeight)

        override fun close() {
            y.close(); u.close(); v.close()
        }
    }

    // Tabelas padrão para evitar bordas mortas, mas só quando a diferença é menor que um macrobloco.
    private companion object {
        // Pitch alinhado a 32 bytes.
        fun align(n: Int) = (n + 31) and 31.inv()

        // Do maior para o menor: vence o primeiro valor ≤ decodificado e a menos de 16.
        private val STANDARD_WIDTHS = intArrayOf(3840, 2560, 1920, 1440, 1280, 1024, 960, 854, 720, 704, 640, 480, 320)
        private val STANDARD_HEIGHTS = intArrayOf(2160, 1440, 1080, 720, 576, 540, 480, 360, 288, 270, 240, 180)

        /**
         * Decoded 1088 becomes 1080 (difference 8). Decoded 1096 stays 1096, since 16 is not below
         * 16.
         */
        fun visibleSize(decoded: Int, standard: IntArray): Int =
            standard.firstOrNull { it <= decoded && decoded - it < 16 } ?: decoded
    }

    private val sync = Any()
    private var pool: List<Buffer> = emptyList()
    private var writing = -1   // índice preenchido pelo lock atual
    private var ready = -1     // índice pronto, ainda não mostrado
    private var shown = -1     // índice do último frame mostrado

    val counter = AtomicLong()

    /** Altura do vídeo, ou 0 enquanto nenhum frame foi entregue. */
    val height: Int
        get() = synchronized(sync) {
            if (ready < 0 && shown < 0) 0 else pool.firstOrNull()?.height ?: 0
        }

    val format = LibVlc.FormatCallback { _, chroma, w, h, pitches, lines ->
        val vw = visibleSize(w.getInt(0), STANDARD_WIDTHS); w.setInt(0, vw)
        val vh = visibleSize(h.getInt(0), STANDARD_HEIGHTS); h.setInt(0, vh)
        val buffers = List(3) { Buffer(vw, vh) }
        // The chroma field is exactly 4 bytes, with no terminator.
        chroma.write(0, "I420".toByteArray(), 0, 4)
        // pitches and lines each hold three 4-byte ints, in plane order Y, U, V.
        pitches.setInt(0, buffers[0].pitchY)
        pitches.setInt(4, buffers[0].pitchC)
        pitches.setInt(8, buffers[0].pitchC)
        lines.setInt(0, vh)
        lines.setInt(4, buffers[0].chromaHeight)
        lines.setInt(8, buffers[0].chromaHeight)
        // The pool swap and the index reset happen under one lock, so lock() and snapshot() never
        // use an index from the old pool.
        synchronized(sync) {
            pool.forEach(Buffer::close)
            pool = buffers
            writing = -1; ready = -1; shown = -1
        }
        buffers.size
    }

    val cleanup = LibVlc.CleanupCallback {
        synchronized(sync) {
            pool.forEach(Buffer::close)
            pool = emptyList()
            writing = -1; ready = -1; shown = -1
        }
    }

    val lock = LibVlc.LockCallback { _, planes ->
        synchronized(sync) {
            // Nunca reutilizar o buffer mostrado ou o recém-entregue.
            val index = pool.indices.firstOrNull { it != ready && it != shown }
            writing = index ?: -1
            if (index != null) {
                val b = pool[index]
                // planes is an array of native pointers, so each plane slot is one pointer size
                // further on.
                val ptr = Native.POINTER_SIZE.toLong()
                planes.setPointer(0, Pointer(b.y.writableData()))
                planes.setPointer(ptr, Pointer(b.u.writableData()))
                planes.setPointer(ptr * 2, Pointer(b.v.writableData()))
            }
            null
        }
    }

    val display = LibVlc.DisplayCallback { _, _ ->
        synchronized(sync) {
            // A display with no buffer from lock is dropped and not counted.
            if (writing < 0) return@DisplayCallback
            // A newer frame replaces an unshown ready one, and the older buffer becomes free for
            // lock.
            ready = writing; writing = -1
        }
        counter.incrementAndGet()
    }

    fun reset() {
        synchronized(sync) { ready = -1; shown = -1 }
    }

    /** Frame pronto a mostrar: o último entregue pelo display, ou null. */
    fun snapshot(): YuvImages? = synchronized(sync) {
        if (ready < 0) return null
        // Marking it shown keeps lock from writing into the buffer the Skia images wrap. Until
        // display delivers again, this returns the same frame.
        shown = ready
        val b = pool[shown]
        fun gray(w: Int, h: Int, data: Data, pitch: Int) =
            Image.makeRaster(ImageInfo(w, h, ColorType.GRAY_8, ColorAlphaType.OPAQUE), data, pitch)
        YuvImages(
            b.width, b.height,
            gray(b.width, b.height, b.y, b.pitchY),
            gray(b.chromaWidth, b.chromaHeight, b.u, b.pitchC),
            gray(b.chromaWidth, b.chromaHeight, b.v, b.pitchC),
        )
    }
}
