/*
 * Drives the whole window through AppWindowContent and waits for Portuguese text to appear. One
 * test expects the terms screen on a fresh platform. The other saves an ended trial before the
 * view model is built, connects a list and reaches the Home route, then expects the lock screen's
 * text in place of Home.
 */
package com.valtavia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import com.valtavia.app.data.LicenseStore
import com.valtavia.app.player.PipControls
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.Route
import com.valtavia.core.partner.Access
import com.valtavia.core.partner.AccessInfo
import com.valtavia.stubs.IptvPanelStub
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class StartTest {
    /**
     * Polls the semantics tree for up to 10 s until at least one node carries the text, so screens
     * that appear only after background work still pass.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theStartShowsTheTermsToANewUser() = runComposeUiTest {
        val vm = AppViewModel(testPlatform())
        setContent { AppWindowContent(vm, WindowActions {}, PipControls(), inPip = false) }
        awaitText("Aceitar e continuar")
    }

    @Test
    fun aStoredExpiredLicenceShowsTheLockScreenInPlaceOfHome() = runComposeUiTest {
        val panel = IptvPanelStub()
        val platform = testPlatform()
        val day = 86_400_000L
        // The second argument is trialEndsAt, one day in the past. It is written before
        // AppViewModel is created, so the view model starts with it.
        LicenseStore(platform.prefs("license")).save(AccessInfo(Access.Trial, System.currentTimeMillis() - day, null, null))
        val vm = AppViewModel(platform)
        vm.acceptTerms()
        vm.connect("", panel.start(), "demo", "demo")
        vm.uiState.await { it.route == Route.Home }
        setContent { AppWindowContent(vm, WindowActions {}, PipControls(), inPip = false) }
        awaitText("Seu período de teste terminou")
        panel.stop()
    }
}
