package com.valtavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the ValtaVia website and its partner API (`AppConfig.siteUrl` and `AppConfig.accessApi`).
 *
 * - `/api/`: the partner API the app's `AccessCodeClient` and `DeviceLinkClient` talk to. Access codes and their
 *   partners (name + panel servers) come from [dataFile]; in a server address `{panel}` stands for [panelUrl] (the
 *   IPTV panel stand-in) and `{site}` for this server. Devices register here (a MAC bound to another key is
 *   "taken"), and each device has a queue of list changes that a person fills with
 *   `POST /api/devices/<mac>/changes` and that the app empties with its acknowledgement. The licence call
 *   (`devices/access`) always refuses: a licence server's stand-in grants nothing.
 * - `/device?mac=&key=`: the pairing page the app's QR code opens, a form that sends a list to the device.
 * - anything else: static files from [siteDir], among them the update feed `app/latest.json` and the file it names.
 *
 * Devices and queues live in memory. Start it for a person with
 * `mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.valtavia.stubs.PartnerSiteStubKt`.
 */
class PartnerSiteStub(
    private val dataFile: File = File("stubs/data/partner-site.json"),
    private val siteDir: File = File("stubs/site"),
    private val panelUrl: String = System.getProperty("valtavia.panel.url") ?: "http://127.0.0.1:8090/",
) {
    private class Code(val code: String, val name: String, val servers: List<String>, val disabled: Boolean)

    private var server: HttpServer? = null
    private lateinit var baseUrl: String
    private lateinit var codes: Map<String, Code>

    /** The key each registered MAC is bound to. */
    private val devices = HashMap<String, String>()

    /** Per MAC, the list changes waiting for the device, in the order they were queued. */
    private val queues = HashMap<String, MutableList<JSONObject>>()
    private val nextId = AtomicInteger(1)

    /** Starts on 127.0.0.1:[port] (0 picks a free port) and returns the site's base URL, ending in "/". */
    fun start(port: Int = 0): String {
        val data = JSONObject(dataFile.readText())
        codes = data.getJSONArray("codes").mapObjects { o ->
            val servers = o.getJSONArray("servers").let { a -> (0 until a.length()).map(a::getString) }
            Code(o.getString("code"), o.getString("partner"), servers, o.optBoolean("disabled"))
        }.associateBy { normalizeCode(it.code) }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/") { ex -> answer(ex) { api(ex) } }
        http.createContext("/device") { ex -> answer(ex) { pairingPage(ex) } }
        http.createContext("/") { ex -> answer(ex) { staticFile(ex) } }
        http.start()
        server = http
        baseUrl = "http://${http.address.address.hostAddress}:${http.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun json(status: Int, body: JSONObject) =
        Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun error(status: Int, message: String) = json(status, JSONObject().put("error", message))

    private fun html(body: String) = Reply(
        200,
        "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>ValtaVia</title></head><body>$body</body></html>"
            .toByteArray(),
    )

    private fun answer(ex: HttpExchange, handle: () -> Reply) {
        val reply = try {
            synchronized(this) { handle() }
        } catch (e: Exception) {
            error(400, e.message ?: "bad request")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    // ---- /api/

    private fun api(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.removePrefix("/api/").split('/')
        val post = ex.requestMethod == "POST"
        return when {
            path.size == 2 && path[0] == "codes" && !post -> code(path[1])
            path == listOf("devices", "register") && post -> register(body(ex))
            path == listOf("devices", "access") && post -> access(body(ex))
            path.size == 3 && path[0] == "devices" && path[2] == "changes" ->
                if (post) queue(path[1], body(ex)) else changes(path[1], query(ex)["key"])
            path.size == 3 && path[0] == "devices" && path[2] == "ack" && post -> ack(path[1], body(ex))
            else -> error(404, "no such call")
        }
    }

    private fun code(raw: String): Reply {
        val code = codes[normalizeCode(raw)] ?: return error(404, "unknown code")
        if (code.disabled) return error(410, "code disabled")
        val servers = code.servers.map { it.replace("{panel}", panelUrl).replace("{site}", baseUrl) }
        return json(200, JSONObject().put("code", code.code).put("name", code.name).put("servers", JSONArray(servers)))
    }

    private fun register(body: JSONObject): Reply {
        val mac = body.getString("mac").uppercase()
        val key = normalizeKey(body.getString("key"))
        val bound = devices[mac]
        if (bound != null && bound != key) return error(409, "this MAC is bound to another device key")
        devices[mac] = key
        return json(200, JSONObject().put("mac", mac))
    }

    /** Refuses every device: an unknown one as unknown, a known one with no licence to grant. */
    private fun access(body: JSONObject): Reply {
        if (!known(body.getString("mac"), body.getString("key"))) return error(404, "unknown device")
        return error(403, "no licence for this device")
    }

    private fun changes(mac: String, key: String?): Reply {
        if (key == null || !known(mac, key)) return error(404, "unknown device")
        return json(200, JSONObject().put("changes", JSONArray(queueOf(mac))))
    }

    /** Takes each acknowledged change off the queue: the oldest one of that type and id. */
    private fun ack(mac: String, body: JSONObject): Reply {
        if (!known(mac, body.getString("key"))) return error(404, "unknown device")
        val queue = queueOf(mac)
        body.getJSONArray("changes").forEachObject { done ->
            queue.firstOrNull { it.getString("type") == done.getString("type") && it.getString("id") == done.getString("id") }
                ?.let(queue::remove)
        }
        return json(200, JSONObject().put("left", queue.size))
    }

    /**
     * Queues a change for the device: `{"type": "upsert", "id"?, "name", "kind": "server"|"code", "server"?,
     * "code"?, "username", "password"?}` or `{"type": "delete", "id"}`. An upsert without an id gets a new one.
     */
    private fun queue(mac: String, change: JSONObject): Reply {
        // getString throws, and the call answers 400, when a field the app needs is missing.
        when (change.getString("type")) {
            "delete" -> change.getString("id")
            "upsert" -> {
                change.getString("name")
                change.getString("username")
                if (change.optString("kind", "server") == "code") change.getString("code") else change.getString("server")
                if (!change.has("id")) change.put("id", "site-${nextId.getAndIncrement()}")
            }
            else -> return error(400, "type must be upsert or delete")
        }
        queueOf(mac) += change
        return json(201, change)
    }

    private fun queueOf(mac: String) = queues.getOrPut(mac.uppercase()) { mutableListOf() }

    private fun known(mac: String, key: String) = devices[mac.uppercase()] == normalizeKey(key)

    // ---- /device: the pairing page

    private fun pairingPage(ex: HttpExchange): Reply {
        if (ex.requestMethod == "POST") {
            val form = decodeForm(ex.requestBody.readBytes().decodeToString())
            val mac = form["mac"].orEmpty()
            val bound = devices[mac.uppercase()]
            if (bound != null && bound != normalizeKey(form["key"].orEmpty())) return error(403, "wrong device key")
            val kind = form["kind"] ?: "server"
            val change = JSONObject().put("type", "upsert").put("name", form["name"].orEmpty().ifBlank { "Lista do site" })
                .put("kind", kind).put("username", form["username"].orEmpty()).put("password", form["password"].orEmpty())
                .put(if (kind == "code") "code" else "server", form["address"].orEmpty())
            val reply = queue(mac, change)
            return if (reply.status == 201) html("<p>Lista enviada para o aparelho ${mac.escape()}. Ela chega em alguns segundos.</p>")
            else reply
        }
        val q = query(ex)
        val mac = q["mac"].orEmpty()
        return html(
            """
            <h1>Enviar uma lista</h1>
            <p>Aparelho ${mac.escape()}</p>
            <form method="post" action="/device">
              <input type="hidden" name="mac" value="${mac.escape()}"><input type="hidden" name="key" value="${q["key"].orEmpty().escape()}">
              <p><label>Nome <input name="name"></label></p>
              <p><label>Tipo <select name="kind"><option value="server">Servidor</option><option value="code">Código de acesso</option></select></label></p>
              <p><label>Servidor ou código <input name="address"></label></p>
              <p><label>Usuário <input name="username"></label></p>
              <p><label>Senha <input name="password" type="password"></label></p>
              <p><button type="submit">Enviar</button></p>
            </form>
            """.trimIndent(),
        )
    }

    // ---- static files

    private fun staticFile(ex: HttpExchange): Reply {
        val root = siteDir.canonicalFile
        val file = File(root, ex.requestURI.path.removePrefix("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return error(404, "not found")
        val type = when (file.extension) {
            "json" -> "application/json; charset=utf-8"
            "html" -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }
        return Reply(200, type, file.readBytes())
    }

    // ---- helpers

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString())

    private fun query(ex: HttpExchange) = decodeForm(ex.requestURI.rawQuery.orEmpty())

    private fun decodeForm(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }

    private fun String.escape() = replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun normalizeCode(code: String) = code.filterNot(Char::isWhitespace).uppercase()

    /** The app sends its key as "123 456", the QR link as "123456". */
    private fun normalizeKey(key: String) = key.filterNot(Char::isWhitespace)

    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T) = (0 until length()).map { transform(getJSONObject(it)) }

    private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) = (0 until length()).forEach { action(getJSONObject(it)) }
}

/** Starts the stand-in for a person: port from the first argument or `-Dvaltavia.site.port` (8091). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("valtavia.site.port")?.toInt() ?: 8091
    val url = PartnerSiteStub().start(port)
    println("Partner site stand-in at $url (partner API at ${url}api/); Ctrl+C stops it.")
}
