/*
 * Runs AppUpdater against a partner-site stub that serves a temporary directory. Each test first
 * copies the installer and its latest.json feed into that directory. Version code 1 is offered
 * release 1.1.0 and downloads a file identical to the installer, and version code 2 ends UpToDate
 * on a manual check. A feed whose sha256 has been replaced makes the download end Failed. States
 * are read from the updater's flow under a ten-second timeout.
 */
package com.valtavia.core.update

import com.valtavia.app.platform.AppConfig
import com.valtavia.app.update.AppUpdater
import com.valtavia.app.update.UpdateState
import com.valtavia.app.update.WindowsUpdateInstaller
import com.valtavia.stubs.PartnerSiteStub
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AppUpdateTest {
    /**
     * The updater's background work runs in this scope, which is cancelled after each test
     * together with the stub.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val siteDir = createTempDirectory().toFile()
    private val site = PartnerSiteStub(siteDir = siteDir)
    private val siteUrl = site.start()
    private val installer = File("stubs/site/app/ValtaVia-1.1.0.msi")

    @AfterTest fun stop() {
        site.stop()
        scope.cancel()
    }

    /** Publishes the site's feed and installer, with another checksum in the feed when one is given. */
    private fun publish(sha256: String? = null) {
        val app = File(siteDir, "app").apply { mkdirs() }
        installer.copyTo(File(app, installer.name), overwrite = true)
        val feed = File("stubs/site/app/latest.json").readText()
        // Only the feed's sha256 value is swapped, and the installer stays the same, so its bytes
        // no longer match the feed. The regex needs the exact `"sha256": "..."` spacing; without
        // it the feed is written unchanged.
        File(app, "latest.json").writeText(if (sha256 == null) feed else feed.replace(Regex("\"sha256\": \"\\w+\""), "\"sha256\": \"$sha256\""))
    }

    private fun updater(versionCode: Int) =
        AppUpdater(AppConfig("", siteUrl, versionCode, "1.0.0"), createTempDirectory().toFile(), WindowsUpdateInstaller(), scope)

    /**
     * first(until) suspends until a state passes the predicate, so a state that never arrives
     * fails the test after 10 s instead of hanging it.
     */
    private suspend fun AppUpdater.next(until: (UpdateState) -> Boolean) = withTimeout(10_000) { state.first(until) }

    @Test
    fun aHigherVersionIsOfferedAndItsFileDownloadsChecked() = runBlocking {
        publish()
        val updater = updater(versionCode = 1)
        updater.check()
        val available = updater.next { it is UpdateState.Available } as UpdateState.Available
        assertEquals("1.1.0", available.release.versionName)
        updater.start()
        // Waiting for either Ready or Failed and then casting turns a failed download into a cast
        // error.
        val ready = updater.next { it is UpdateState.Ready || it is UpdateState.Failed } as UpdateState.Ready
        assertContentEquals(installer.readBytes(), ready.file.readBytes())
    }

    @Test
    fun theSameVersionIsUpToDate() = runBlocking {
        publish()
        val updater = updater(versionCode = 2)
        updater.check(manual = true)
        assertEquals(UpdateState.UpToDate, updater.next { it != UpdateState.Idle })
    }

    @Test
    fun aFileWhoseChecksumDiffersIsRefused() = runBlocking {
        publish(sha256 = "0".repeat(64))
        val updater = updater(versionCode = 1)
        updater.check()
        updater.next { it is UpdateState.Available }
        updater.start()
        assertEquals(UpdateState.Failed::class, updater.next { it is UpdateState.Ready || it is UpdateState.Failed }::class)
    }
}
