/*
 * Plays the movie served by IptvPanelStub through a real VlcEngine. It waits for playback with a
 * known length and a drawn frame, seeks to the middle, then pauses and checks that the position
 * stops moving. Every engine call and every poll runs on Dispatchers.Main. release and the panel
 * stop sit in finally, so both are freed when a check fails.
 */
package com.valtavia.app.player

import com.valtavia.core.xtream.StreamUrls
import com.valtavia.core.xtream.XtreamCredentials
import com.valtavia.stubs.IptvPanelStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl

/** libVLC comes from -Dvaltavia.vlc.dir (surefire points it at target/vlc, which .ci/run links). */
internal fun loadedVlc(): VlcRuntime.Loaded =
    assertNotNull(VlcRuntime.get(), "libVLC not loaded: target/vlc/libvlc.dll must link to libvlc.so.5 (.ci/run makes it)")

class VlcEngineTest {
    @Test
    fun playsTheMovieReportsItsLengthSeeksAndPauses() = runBlocking {
        val panel = IptvPanelStub()
        val creds = XtreamCredentials(panel.start().toHttpUrl(), "demo", "demo")
        val vlc = loadedVlc()
        // The engine polls libVLC on the main (Swing) thread, as in the program.
        val engine = withContext(Dispatchers.Main) { VlcEngine(vlc.lib, vlc.instance) }
        // Re-checks the condition on the main thread every 100 ms and fails with a timeout after
        // 15 s.
        suspend fun until(what: String, check: () -> Boolean) =
            withTimeout(15_000) { while (!withContext(Dispatchers.Main) { check() }) delay(100) }
        try {
            withContext(Dispatchers.Main) { engine.load(StreamUrls.movie(creds, 201, "mp4")) }
            until("playing") { engine.isPlaying && engine.status == PlaybackStatus.Ready && engine.durationMs > 0 }
            val length = engine.durationMs
            assertTrue(engine.videoHeight > 0, "a frame was drawn through the video callbacks")

            val target = length / 2
            withContext(Dispatchers.Main) { engine.seekTo(target) }
            // A position up to one second short of the target still counts as seeked.
            until("seeked") { engine.positionMs >= target - 1_000 }

            withContext(Dispatchers.Main) { engine.pause() }
            until("paused") { !engine.isPlaying }
            val pausedAt = engine.positionMs
            delay(600)
            // A paused engine must report the same position 600 ms later, and the pause must not
            // read as Ended.
            assertEquals(pausedAt, engine.positionMs)
            assertFalse(engine.status == PlaybackStatus.Ended)
        } finally {
            withContext(Dispatchers.Main) { engine.release() }
            panel.stop()
        }
    }
}
