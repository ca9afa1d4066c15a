package com.valtavia.app.player

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File

/**
 * Lazy, defensive loader for the VLC runtime.
 *
 * This object is the one place that finds the VLC library directory, loads the JNA binding and
 * creates the shared [LibVlc] instance.
 *
 * The library and the libVLC instance are created lazily and only once. If anything is missing or
 * fails to load, [get] returns null instead of throwing.
 */
internal object VlcRuntime {
    class Loaded(val lib: LibVlc, val instance: Pointer)

    /**
     * runCatching turns any failure in load, including a native load error, into null. Lazy caches
     * that result, so a failed load is never retried.
     */
    private val loaded: Loaded? by lazy { runCatching { load() }.getOrNull() }

    /** The shared libVLC instance, or null when the VLC runtime could not be loaded. */
    fun get(): Loaded? = loaded

    private fun load(): Loaded? {
        // Without a directory holding libvlc.dll nothing is loaded, and get returns null.
        val dir = findDir() ?: return null
        // Disable the title, snapshot preview, stats and OSD overlays.
        val lib = Native.load(
            File(dir, "libvlc.dll").absolutePath,
            LibVlc::class.java,
            mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
        )
        // The count must equal the option array's length, so change both together. A null instance
        // makes load return null.
        val instance = lib.libvlc_new(
            5,
            arrayOf(
                "--quiet",
                "--no-video-title-show",
                "--no-snapshot-preview",
                "--no-stats",
                "--no-osd"
            )
        )
        return instance?.let { Loaded(lib, it) }
    }

    /**
     * VLC library directory, in order: dev override → bundled app-resources dir (packaged builds) →
     * the system VLC install as a last resort.
     */
    private fun findDir(): File? = listOf(
        System.getProperty("valtavia.vlc.dir"),
        // Compose sets this to the app's resources dir.
        System.getProperty("compose.application.resources.dir")?.let { "$it/vlc" },
        System.getenv("ProgramFiles")?.let { "$it\\VideoLAN\\VLC" }
    ).filterNotNull().map(::File).firstOrNull { it.resolve("libvlc.dll").isFile }
}
