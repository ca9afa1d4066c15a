/*
 * Exercises XtreamClient, ServerAddress and the player's stream URLs against an IPTV panel stub.
 * The stub starts on a free port before each test and stops after it. Logins are checked for
 * account fields and for localized failure messages, and for ConnectFailed once the panel is down.
 * The catalog, VOD, series and EPG calls are then read back, and the stream URLs are fetched over
 * HTTP.
 */
package com.valtavia.core.xtream

import com.valtavia.app.data.LiveFormat
import com.valtavia.app.i18n.localized
import com.valtavia.app.player.Playable
import com.valtavia.app.player.urls
import com.valtavia.stubs.IptvPanelStub
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class XtreamClientTest {
    private val panel = IptvPanelStub()
    private val client = XtreamClient()
    private lateinit var server: HttpUrl

    @BeforeTest
    fun start() { server = panel.start().toHttpUrl() }

    @AfterTest
    fun stop() = panel.stop()

    /**
     * Blocks on the suspending call so that tests outside a coroutine can use it.
     */
    private fun login(user: String, pass: String) = runBlocking { client.authenticate(XtreamCredentials(server, user, pass)) }

    @Test
    fun goodLoginGivesTheAccount() {
        val account = assertIs<AuthResult.Success>(login("demo", "demo")).account
        assertFalse(account.isTrial)
        assertEquals(2, account.maxConnections)
        assertEquals(0, account.activeConnections)
        assertTrue(account.expiresAtEpochSeconds!! > System.currentTimeMillis() / 1000)
        assertTrue(login("teste", "teste").let { it is AuthResult.Success && it.account.isTrial })
    }

    @Test
    fun refusedLoginsGiveTheirMessages() {
        assertEquals("Usuário ou senha incorretos.", (login("demo", "errada") as AuthResult.Failure).localized())
        assertEquals("Esta lista está vencida. Renove com o seu fornecedor.", (login("vencido", "vencido") as AuthResult.Failure).localized())
        assertEquals("Esta lista foi bloqueada pelo servidor.", (login("bloqueado", "bloqueado") as AuthResult.Failure).localized())
        // Stopping the panel mid-test makes the next login a connection failure, not a Failure
        // with a message. The later AfterTest stop then finds no server and does nothing.
        panel.stop()
        assertEquals(AuthResult.ConnectFailed, login("demo", "demo"))
    }

    @Test
    fun detailsEpgAndStreamsOfTheCatalog() = runBlocking {
        val creds = XtreamCredentials(server, "demo", "demo")
        val parts = mutableListOf<CatalogPart>()
        val catalog = assertIs<ApiResult.Ok<com.valtavia.core.catalog.Catalog>>(client.fetchCatalog(creds) { parts += it }).value
        // Each catalog part must be reported through the callback at least once; order and repeats
        // are not checked.
        assertEquals(CatalogPart.entries.toSet(), parts.toSet())

        val movie = assertIs<ApiResult.Ok<com.valtavia.core.catalog.MovieDetails>>(client.fetchVodInfo(creds, 201)).value
        assertEquals(6120, movie.durationSeconds)
        val series = assertIs<ApiResult.Ok<com.valtavia.core.catalog.SeriesDetails>>(client.fetchSeriesInfo(creds, 301)).value
        assertEquals(listOf(3, 2), series.seasons.map { it.episodes.size })
        assertEquals("3021", series.episodeAfter("3013")?.id)
        val epg = assertIs<ApiResult.Ok<List<com.valtavia.core.catalog.EpgEntry>>>(client.fetchShortEpg(creds, 101)).value
        // The stub anchors EPG times to the current half hour, so this lookup does not depend on
        // when the test runs.
        assertEquals("Plantão 24h", epg.first { it.isOnAirAt(System.currentTimeMillis() / 1000) }.title)

        // The player's addresses reach the stream: the live one in the preferred format first, VOD with byte ranges.
        val live = Playable.Live(catalog.live.items.first()).urls(creds, LiveFormat.Hls)
        // With Hls preferred, the m3u8 address comes first and the ts one second.
        assertEquals(listOf("m3u8", "ts"), live.map { it.encodedPath.substringAfterLast('.') })
        val episode = Playable.SeriesEpisode(catalog.series.items.first { it.seriesId == 301L }, series, series.allEpisodes[0])
        val http = OkHttpClient()
        http.newCall(Request.Builder().url(live[0]).build()).execute().use { assertTrue(it.body.string().startsWith("#EXTM3U")) }
        // The range 100-199 is inclusive, so it covers 100 bytes, and the answer must be 206 with
        // exactly that many.
        http.newCall(Request.Builder().url(episode.urls(creds, LiveFormat.Ts)[0]).header("Range", "bytes=100-199").build()).execute().use {
            assertEquals(206, it.code)
            assertEquals(100, it.body.bytes().size)
        }
    }

    @Test
    fun serverAddressChecksWhatWasTyped() {
        // Surrounding spaces are trimmed. Username and password come from the get.php query,
        // leaving only scheme, host and port as the server.
        val pasted = assertIs<ServerAddressResult.Valid>(ServerAddress.parse(" http://painel.exemplo:8080/get.php?username=ana&password=s3nha&type=m3u_plus "))
        assertEquals(ServerAddressResult.Valid("http://painel.exemplo:8080/".toHttpUrl(), "ana", "s3nha"), pasted)
        assertEquals(ServerAddressResult.Valid("https://painel.exemplo/".toHttpUrl(), null, null), ServerAddress.parse("https://painel.exemplo"))
        for ((input, reason) in listOf(
            "  " to "Informe a URL do servidor.",
            "http://painel exemplo:8080" to "A URL do servidor não pode ter espaços.",
            "painel.exemplo:8080" to "Use um endereço que comece com http:// ou https://.",
            "http://:8080" to "Endereço inválido. Exemplo: http://servidor.com:8080",
        )) assertEquals(ServerAddressResult.Invalid(reason), ServerAddress.parse(input), input)
    }
}
