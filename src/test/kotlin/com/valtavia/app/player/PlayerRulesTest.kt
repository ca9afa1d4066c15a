/*
 * Tests two player rules without playing anything. Reconnector grants retries only after playing()
 * and stops after three. VideoScaleStore keeps a scale per ScaleKind or per string key across
 * store instances, and falls back to Fit.
 */
package com.valtavia.app.player

import com.valtavia.app.platform.FilePrefs
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import okhttp3.HttpUrl.Companion.toHttpUrl

class PlayerRulesTest {
    @Test
    fun reconnectorGivesUpAfterItsThreeTries() {
        val scope = CoroutineScope(Job())
        val reconnector = Reconnector(scope, MissingVlcEngine())
        val url = "http://127.0.0.1:1/live/a/b/1.ts".toHttpUrl()
        // A failure before anything played is not a drop: the caller moves on at once.
        assertFalse(reconnector.reconnect(url, null))
        reconnector.playing()
        // Three retries are granted, the fourth is refused, and count stays at the three granted.
        repeat(3) { assertTrue(reconnector.reconnect(url, null)) }
        assertFalse(reconnector.reconnect(url, null))
        assertEquals(3, reconnector.count)
        scope.cancel()
    }

    @Test
    fun videoScaleStoreRemembersAChoicePerKind() {
        val file = Files.createTempDirectory("scale").resolve("video_scale_kind.properties").toFile()
        // Each set goes through a new store over the same file, so the reads below come from the
        // file.
        VideoScaleStore(FilePrefs(file)).set(ScaleKind.Movie, VideoScale.Fill)
        VideoScaleStore(FilePrefs(file)).set("Movie:201", VideoScale.Wide)
        val reopened = VideoScaleStore(FilePrefs(file))
        assertEquals(VideoScale.Fill, reopened.get(ScaleKind.Movie))
        assertEquals(VideoScale.Fit, reopened.get(ScaleKind.Series))
        assertEquals(VideoScale.Wide, reopened.get("Movie:201"))
        // Fit is the default: choosing it again clears the kind's entry.
        reopened.set(ScaleKind.Movie, VideoScale.Fit)
        assertEquals(VideoScale.Fit, VideoScaleStore(FilePrefs(file)).get(ScaleKind.Movie))
    }
}
