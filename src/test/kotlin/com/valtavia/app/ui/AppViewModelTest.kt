/*
 * Runs AppViewModel end to end against IptvPanelStub, and against PartnerSiteStub for the code and
 * sync tests, each on a fresh temporary platform. Connecting, loading and syncing finish in the
 * background, so every step waits on one of the view model's flows with await instead of sleeping.
 * The tests cover the route order Terms, ListSetup, Home, per-list favourites, list deletion, the
 * parental PIN, resuming a missing episode, partner access codes and lists pushed from the site.
 */
package com.valtavia.app.ui

import com.valtavia.app.await
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.platform.Platform
import com.valtavia.app.player.Playable
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.stubs.PartnerSiteStub
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.valtavia.app.testPlatform
import com.valtavia.stubs.IptvPanelStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import com.valtavia.core.partner.SiteChange
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AppViewModelTest {
    /**
     * The panel starts when the test class is constructed and is stopped after each test; server
     * is the address handed to connect.
     */
    private val panel = IptvPanelStub()
    private val server = panel.start()

    @AfterTest
    fun stop() = panel.stop()

    /** A new user on the desktop: terms accepted and a list of the panel stand-in connected. */
    private fun homeWith(user: String, platform: Platform = testPlatform()): AppViewModel {
        val vm = AppViewModel(platform)
        vm.uiState.await { it.route == Route.Terms }
        vm.acceptTerms()
        vm.uiState.await { it.route == Route.ListSetup }
        vm.connect("", server, user, user)
        vm.uiState.await { it.route == Route.Home }
        vm.listSetup.await { !it.connecting }
        return vm
    }

    /**
     * Waits for Home with the new list's name active, which tells this state apart from the Home
     * shown before the add.
     */
    private fun AppViewModel.addList(name: String, user: String) {
        startAddList()
        uiState.await { it.route == Route.ListSetup }
        connect(name, server, user, user)
        uiState.await { it.route == Route.Home && it.savedList?.name == name }
        listSetup.await { !it.connecting }
    }

    @Test
    fun aNewUserGoesFromTermsToListSetupToHome() {
        val vm = AppViewModel(testPlatform())
        vm.uiState.await { it.route == Route.Terms }
        vm.acceptTerms()
        vm.uiState.await { it.route == Route.ListSetup }
        // The error is already set when connect returns, with no await, so a missing user is
        // refused at once.
        vm.connect("", server, "", "demo")
        assertEquals("Informe o usuário.", vm.listSetup.value.usernameError)
        // A wrong password is only known after the panel answers, hence the wait for connecting to
        // end.
        vm.connect("", server, "demo", "errada")
        assertEquals("Usuário ou senha incorretos.", vm.listSetup.await { !it.connecting }.passwordError)
        vm.connect("", server, "demo", "demo")
        assertEquals("Lista principal", vm.uiState.await { it.route == Route.Home }.savedList?.name)
        assertEquals(false, (vm.account.await { it is AccountState.Ready } as AccountState.Ready).account.isTrial)
    }

    @Test
    fun eachListKeepsItsOwnFavourites() {
        val vm = homeWith("demo")
        val first = vm.uiState.value.savedList!!
        // Waits for the first favourites value, so the first list's favourites are loaded before
        // the toggle.
        vm.favoritesStore.items.await { true }
        vm.favoritesStore.toggle(FavoriteKind.Channel, 101)
        vm.addList("Segunda", "teste")
        // Switching to the second list shows an empty set, so the channel toggled next belongs to
        // that list alone.
        vm.favoritesStore.items.await { it.isEmpty() }
        vm.favoritesStore.toggle(FavoriteKind.Channel, 102)
        vm.activateList(first.id)
        // Back on the first list, only channel 101 is present; 102 stayed with the second list.
        vm.favoritesStore.items.await { it.keys == setOf(Favorite.keyOf(FavoriteKind.Channel, 101)) }
    }

    @Test
    fun deletingTheActiveListMovesToTheNextOne() {
        val vm = homeWith("demo")
        val first = vm.uiState.value.savedList!!
        vm.addList("Segunda", "teste")
        vm.deleteList(vm.uiState.value.savedList!!)
        vm.uiState.await { it.savedList == first && it.lists == listOf(first) }
        vm.deleteList(first)
        // Deleting the last list leaves none and sends the user back to ListSetup.
        vm.uiState.await { it.route == Route.ListSetup && it.lists.isEmpty() }
    }

    @Test
    fun aWrongPinIsRefusedAndTheRightOneShowsTheHiddenCategory() {
        val vm = homeWith("demo")
        vm.loadCatalog()
        // Category 12, which AdultContent counts as adult, is visible before any PIN is set.
        vm.catalogIndex.await { idx -> idx != null && idx.movieCategories.any { it.category.id == "12" } }
        // "12a" is Invalid, a format refusal, unlike Wrong below, which is a mismatch with the
        // stored PIN.
        assertEquals(PinResult.Invalid, vm.setParentalPin("12a"))
        assertEquals(PinResult.Ok, vm.setParentalPin("1234"))
        // Once a PIN is set, category 12 and movie 204 both leave the index.
        vm.catalogIndex.await { idx -> idx!!.movieCategories.none { it.category.id == "12" } && idx.moviesById[204] == null }
        // unlockParental suspends, hence runBlocking. The wrong PIN keeps the category hidden; the
        // right one brings it back.
        assertEquals(PinResult.Wrong, runBlocking { vm.unlockParental("0000") })
        assertEquals(PinResult.Ok, runBlocking { vm.unlockParental("1234") })
        vm.catalogIndex.await { idx -> idx!!.movieCategories.any { it.category.id == "12" } }
    }

    @Test
    fun resumingAnEpisodeThatIsGoneOpensTheSeriesPage() {
        val vm = homeWith("demo")
        vm.loadCatalog()
        val series = vm.catalogIndex.await { it != null }!!.seriesById.getValue(301)
        // Episode id 9999 is not in series 301, so resume opens the series page instead of the
        // player.
        val gone = WatchProgress(WatchKind.Episode, "9999", "Caminhos", 301, 1, 9, null, 60_000, 2_700_000, false, 0)
        vm.resume(gone)
        vm.overlays.await { it.lastOrNull() == Overlay.SeriesPage(series) }
        // With an episode id the series has, resume opens the player on that very episode.
        vm.resume(gone.copy(itemId = "3012"))
        val player = vm.overlays.await { it.lastOrNull() is Overlay.Player }.last() as Overlay.Player
        assertEquals("3012", (player.playable as Playable.SeriesEpisode).episode.id)
    }

    @Test
    fun aCodeListConnectsThroughThePartnersServerThatAnswers() {
        val site = PartnerSiteStub(panelUrl = server)
        val siteUrl = site.start()
        val vm = AppViewModel(testPlatform(accessApi = "${siteUrl}api/", siteUrl = siteUrl))
        vm.acceptTerms()
        vm.uiState.await { it.route == Route.ListSetup }
        vm.connectWithCode("", "velho-0001", "demo", "demo")
        // The code velho-0001 is reported as deactivated through codeError, not as a password
        // error.
        assertEquals("Este código de acesso foi desativado. Fale com o seu fornecedor.", vm.listSetup.await { !it.connecting }.codeError)
        // The first server's 404 doesn't hide that the second one refuses the password.
        vm.connectWithCode("", "abcd-1234", "demo", "errada")
        assertEquals("Usuário ou senha incorretos.", vm.listSetup.await { !it.connecting }.passwordError)
        // The partner's first server is down; the second one accepts.
        vm.connectWithCode("", "abcd-1234", "demo", "demo")
        val list = vm.uiState.await { it.route == Route.Home }.savedList!!
        // The saved list takes the partner's name, the code in upper case and the server that
        // answered.
        assertEquals(listOf("Provedor Exemplo", "ABCD-1234", server), listOf(list.name, list.partnerCode, list.serverUrl))
        site.stop()
    }

    @Test
    fun aListSentByTheSiteArrivesAndADeleteRemovesIt() {
        val site = PartnerSiteStub(panelUrl = server)
        val siteUrl = site.start()
        val vm = homeWith("demo", testPlatform(accessApi = "${siteUrl}api/", siteUrl = siteUrl))
        val identity = vm.deviceIdentity.await { it != null }!!
        // queue posts a change to this device's changes endpoint on the site and closes the
        // response; syncFromSite fetches what it posted.
        fun queue(change: String) = OkHttpClient().newCall(
            Request.Builder().url("${siteUrl}api/devices/${identity.deviceId}/changes")
                .post(change.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()

        // The upsert's id L1 shows up on the saved list as remoteId.
        queue("""{"type":"upsert","id":"L1","name":"Sala","kind":"server","server":"$server","username":"teste","password":"teste"}""")
        runBlocking { vm.syncFromSite() }
        val state = vm.uiState.await { ui -> ui.lists.any { it.remoteId == "L1" } }
        // The list in use stays in use; the site's queue is acknowledged.
        assertEquals("Lista principal", state.savedList?.name)
        val link = DeviceLinkClient("${siteUrl}api/".toHttpUrl())
        assertEquals(emptyList(), runBlocking { link.changes(identity.deviceId, identity.deviceKey) })

        queue("""{"type":"delete","id":"L1"}""")
        runBlocking { vm.syncFromSite() }
        // A delete change with the same id removes the list whose remoteId is L1.
        vm.uiState.await { ui -> ui.lists.none { it.remoteId == "L1" } }
        site.stop()
    }

    @Test
    fun theFirstListSentByTheSiteDuringSetupIsAnnouncedAndAcknowledged() = runBlocking {
        val site = PartnerSiteStub(panelUrl = server)
        val siteUrl = site.start()
        val vm = AppViewModel(testPlatform(accessApi = "${siteUrl}api/", siteUrl = siteUrl))
        vm.uiState.await { it.route == Route.Terms }
        vm.acceptTerms()
        vm.uiState.await { it.route == Route.ListSetup }
        val identity = vm.deviceIdentity.await { it != null }!!
        // This upsert carries no id, unlike the one in the sync test.
        OkHttpClient().newCall(
            Request.Builder().url("${siteUrl}api/devices/${identity.deviceId}/changes").post(
                """{"type":"upsert","name":"Sala","kind":"server","server":"$server","username":"demo","password":"demo"}"""
                    .toRequestBody("application/json".toMediaType()),
            ).build(),
        ).execute().close()
        // UNDISPATCHED starts collecting siteMessages before polling begins, so a message sent on
        // the first poll is not missed.
        val message = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { vm.siteMessages.first() }
        // Polling runs fast on the setup route; the list saved leaves it, and restarts the loop.
        vm.startSitePolling()
        assertEquals("Lista \"Sala\" recebida pelo site.", withTimeout(10_000) { message.await() })
        val link = DeviceLinkClient("${siteUrl}api/".toHttpUrl())
        // Asks the site every 200 ms, within await's 10 s, until this device's change queue is
        // empty, that is, until the app has acknowledged the list.
        flow { while (true) { emit(link.changes(identity.deviceId, identity.deviceKey)); delay(200) } }.await { it == emptyList<SiteChange>() }
        // Ends the polling loop started above before the site is stopped.
        vm.stopSitePolling()
        site.stop()
    }
}
