/*
 * Stand-in for the IPTV list server (an Xtream-style panel) that a saved list points at: the app reaches it
 * through `XtreamClient` (`player_api.php`: login, categories, streams, VOD/series info, short EPG) and
 * `StreamUrls` (`/live`, `/movie`, `/series` playback paths). It answers from `stubs/data/iptv-panel.json` and
 * streams `stubs/data/clip.mp4` (with HTTP Range) for every known stream.
 */
package com.valtavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An Xtream-style panel on the JDK's HTTP server, serving the accounts and catalog of [dataDir]. */
class IptvPanelStub(dataDir: File = File(System.getProperty("valtavia.stubs.data", "stubs/data"))) {
    private val data = JSONObject(File(dataDir, "iptv-panel.json").readText())
    private val clip = File(dataDir, "clip.mp4").readBytes()
    private val episodeIds: Set<String> = data.getJSONObject("series_info").let { info ->
        info.keySet().flatMap { id ->
            val episodes = info.getJSONObject(id).getJSONObject("episodes")
            episodes.keySet().flatMap { season -> episodes.getJSONArray(season).objects().map { it.getString("id") } }
        }.toSet()
    }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts serving on [host]:[port] (0 = any free port) and returns the base URL, e.g. `http://127.0.0.1:8090/`. */
    fun start(port: Int = 0, host: String = "127.0.0.1"): String {
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress(host, port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: IOException) {
                // The player closed the connection (a seek, or it stopped): nothing to answer.
            } finally {
                exchange.close()
            }
        }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return "http://$host:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val parts = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> api(ex, query)
            parts.size == 4 && parts[0] in setOf("live", "movie", "series") -> stream(ex, parts[0], parts[1], parts[2], parts[3])
            else -> send(ex, 404, "text/plain", "Not Found")
        }
    }

    private fun account(username: String?, password: String?): JSONObject? =
        data.getJSONArray("accounts").objects().firstOrNull { it.getString("username") == username && it.getString("password") == password }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        // Wrong credentials: the panel still answers 200, with auth 0.
        val account = account(q["username"], q["password"])
            ?: return json(ex, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val login = login(account, ex)
        val action = q["action"]
        // A list that is not active gets its account info back instead of any content.
        if (action == null || account.getString("status") != "Active") return json(ex, login)
        json(ex, when (action) {
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_live_streams" -> data.getJSONArray("live_streams")
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_vod_streams" -> data.getJSONArray("vod_streams")
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_series" -> data.getJSONArray("series")
            "get_vod_info" -> vodInfo(q["vod_id"])
            "get_series_info" -> seriesInfo(q["series_id"])
            "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> JSONArray()
        })
    }

    private fun login(account: JSONObject, ex: HttpExchange): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val user = JSONObject()
            .put("username", account.getString("username"))
            .put("password", account.getString("password"))
            .put("message", "")
            .put("auth", 1)
            .put("status", account.getString("status"))
            .put("exp_date", (now + account.getLong("expires_in_days") * 86_400).toString())
            .put("is_trial", account.getString("is_trial"))
            .put("active_cons", "0")
            .put("created_at", (now - account.getLong("created_days_ago") * 86_400).toString())
            .put("max_connections", account.getString("max_connections"))
            .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts")))
        val server = JSONObject()
            .put("url", ex.localAddress.hostString)
            .put("port", ex.localAddress.port.toString())
            .put("server_protocol", "http")
            .put("timezone", "UTC")
            .put("timestamp_now", now)
            .put("time_now", time(now))
        return JSONObject().put("user_info", user).put("server_info", server)
    }

    private fun vodInfo(id: String?): JSONObject {
        val movie = data.getJSONArray("vod_streams").objects().firstOrNull { it.get("stream_id").toString() == id }
            ?: return JSONObject().put("info", JSONArray()).put("movie_data", JSONArray())
        val info = JSONObject(data.getJSONObject("vod_info").optJSONObject(id ?: "")?.toString() ?: "{}")
            .put("name", movie.getString("name"))
            .put("movie_image", movie.optString("stream_icon"))
        val movieData = JSONObject()
        for (key in listOf("stream_id", "name", "added", "category_id", "container_extension")) movieData.put(key, movie.get(key))
        return JSONObject().put("info", info).put("movie_data", movieData)
    }

    private fun seriesInfo(id: String?): JSONObject {
        val series = data.getJSONArray("series").objects().firstOrNull { it.get("series_id").toString() == id }
        val details = data.getJSONObject("series_info").optJSONObject(id ?: "")
        if (series == null || details == null) {
            return JSONObject().put("seasons", JSONArray()).put("info", JSONArray()).put("episodes", JSONArray())
        }
        val source = details.getJSONObject("episodes")
        val episodes = JSONObject()
        for (season in source.keySet()) {
            episodes.put(season, JSONArray(source.getJSONArray(season).objects().map { JSONObject(it.toString()).put("season", season.toInt()) }))
        }
        return JSONObject().put("seasons", details.getJSONArray("seasons")).put("info", series).put("episodes", episodes)
    }

    /** The programmes still on air or to come, from the current half hour on; title and description in base64. */
    private fun shortEpg(streamId: String?, limit: Int): JSONObject {
        val now = System.currentTimeMillis() / 1000
        // Programme times are minute offsets from the current half hour, so the guide moves with
        // the clock, where a real panel serves fixed listings. At 10:47 UTC, for example, halfHour
        // is 10:30 and a programme with start 30 runs from 11:00.
        val halfHour = now - now % 1800
        val b64 = Base64.getEncoder()
        val listings = data.getJSONObject("epg").optJSONArray(streamId ?: "").objects()
            .map { p -> Triple(p, halfHour + p.getLong("start") * 60, halfHour + (p.getLong("start") + p.getLong("minutes")) * 60) }
            .filter { (_, _, end) -> end > now }
            .sortedBy { it.second }
            .take(limit)
            .mapIndexed { i, (p, start, end) ->
                JSONObject()
                    .put("id", "${streamId}0$i")
                    .put("epg_id", streamId)
                    .put("title", b64.encodeToString(p.getString("title").toByteArray()))
                    .put("lang", "pt")
                    .put("start", time(start))
                    .put("end", time(end))
                    .put("description", b64.encodeToString(p.optString("description").toByteArray()))
                    .put("channel_id", streamId)
                    .put("start_timestamp", start.toString())
                    .put("stop_timestamp", end.toString())
            }
        return JSONObject().put("epg_listings", JSONArray(listings))
    }

    private fun stream(ex: HttpExchange, kind: String, username: String, password: String, file: String) {
        val account = account(username, password)
        if (account == null || account.getString("status") != "Active") return send(ex, 403, "text/plain", "Forbidden")
        val id = file.substringBeforeLast('.')
        val known = when (kind) {
            "live" -> data.getJSONArray("live_streams").objects().any { it.get("stream_id").toString() == id }
            "movie" -> data.getJSONArray("vod_streams").objects().any { it.get("stream_id").toString() == id }
            else -> id in episodeIds
        }
        if (!known) return send(ex, 404, "text/plain", "Not Found")
        if (kind == "live" && file.endsWith(".m3u8")) {
            // A plain playlist (no HLS tags) whose one entry is the channel's .ts address.
            val host = ex.requestHeaders.getFirst("Host") ?: "${ex.localAddress.hostString}:${ex.localAddress.port}"
            return send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,$id\nhttp://$host/live/$username/$password/$id.ts\n")
        }
        // Every known live, movie or episode id gets the same clip, a finite file with byte ranges
        // even for a live channel. A real panel streams each channel's or title's own content.
        sendClip(ex)
    }

    /** The clip, whole or the one byte range asked for. */
    private fun sendClip(ex: HttpExchange) {
        val total = clip.size
        var start = 0
        var end = total - 1
        var status = 200
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "video/mp4")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (range != null) {
            val (from, to) = range.destructured
            if (from.isEmpty()) {
                start = (total - (to.toLongOrNull() ?: 0L)).coerceAtLeast(0L).toInt()
            } else {
                start = from.toLongOrNull()?.coerceAtMost(total.toLong())?.toInt() ?: total
                if (to.isNotEmpty()) end = (to.toLongOrNull() ?: end.toLong()).coerceAtMost(end.toLong()).toInt()
            }
            if (start >= total || start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$total")
                return send(ex, 416, "text/plain", "")
            }
            status = 206
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        }
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(status, -1)
        ex.sendResponseHeaders(status, (end - start + 1).toLong())
        ex.responseBody.write(clip, start, end - start + 1)
    }

    private fun json(ex: HttpExchange, body: Any) = send(ex, 200, "application/json; charset=utf-8", body.toString())

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD" || bytes.isEmpty()) return ex.sendResponseHeaders(status, -1)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    private fun time(epochSeconds: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(epochSeconds))
}

/** Starts the stand-in for a person: port from the first argument or `-Dvaltavia.stub.iptv.port`, default 8090. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("valtavia.stub.iptv.port")?.toIntOrNull() ?: 8090
    val url = IptvPanelStub().start(port)
    println("IPTV panel stand-in at $url (accounts demo/demo, teste/teste, vencido/vencido, bloqueado/bloqueado). Ctrl+C stops it.")
    Thread.currentThread().join()
}
