package com.valtavia.app.player

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.platform.FilePrefs
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.xtream.XtreamCredentials
import com.valtavia.stubs.IptvPanelStub
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.HttpUrl.Companion.toHttpUrl

@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    private val panel = IptvPanelStub()
    private val creds = XtreamCredentials(panel.start().toHttpUrl(), "demo", "demo")
    private val dir = Files.createTempDirectory("player").toFile()
    private val volumeStore = VolumeStore(FilePrefs(dir.resolve("player_volume.properties")))

    @AfterTest
    fun stop() = panel.stop()

    private fun ComposeUiTest.play(playable: Playable) {
        loadedVlc()
        // The video surface asks for every frame and the screen polls the engine: the clock is
        // moved by hand, about as fast as real time, so that the test can be idle at all.
        mainClock.autoAdvance = false
        setContent {
            PlayerScreen(
                playable = playable, credentials = creds, progressStore = WatchProgressStore(dir),
                scaleStore = VideoScaleStore(FilePrefs(dir.resolve("video_scale_kind.properties"))), volumeStore = volumeStore,
                epgByStream = emptyMap(), onRequestEpg = {}, prefs = AppPrefs(), remoteNav = false,
                onSwitchChannel = {}, onExit = {},
            )
        }
    }

    private fun ComposeUiTest.waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
    }

    @Test
    fun aChannelWhoseAddressesAnswer404EndsOnTheErrorCard() = runComposeUiTest {
        // Both candidates (.ts, then .m3u8) of a channel the panel does not know answer 404; the
        // card shows only once the last one failed.
        play(Playable.Live(LiveChannel(999, "Fora do ar", 9, emptyList(), null)))
        waitFor { onAllNodesWithText("Não foi possível reproduzir").fetchSemanticsNodes().isNotEmpty() }
        // libVLC ends an HTTP 404 with no known length, which the engine reads as a network failure.
        onNodeWithText(PlaybackError(PlayerFailure.Network).message()).assertIsDisplayed()
        onNodeWithText("Tentar de novo").assertIsDisplayed()
    }

    @Test
    fun aMoviePlaysPausesAndMutesThroughTheVolumeStore() = runComposeUiTest {
        play(Playable.Film(Movie(201, "O Último Trem (2021)", 2021, emptyList(), null, "mp4", null, null)))
        fun describe() = PlayerTestHooks.describe?.invoke().orEmpty()
        waitFor { describe().startsWith("Ready tocando=true") }

        onNodeWithContentDescription("Tirar o som").performClick()
        assertEquals(0f, volumeStore.get())
        mainClock.advanceTimeByFrame()
        onNodeWithContentDescription("Voltar o som").performClick()
        assertEquals(1f, volumeStore.get())

        mainClock.advanceTimeByFrame()
        onNodeWithContentDescription("Pausar").performClick()
        waitFor { "tocando=false" in describe() }
        mainClock.advanceTimeByFrame()
        onNodeWithContentDescription("Reproduzir").assertIsDisplayed()
    }
}
