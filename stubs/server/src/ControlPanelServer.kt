// Stand-in for the control panel server: enrollment, device state (ETag/304, 401/410), reports, reclaim, branding and the update check.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The panel a provider uses to command its devices. Device state is workDir/state.json and the releases it offers
 * workDir/releases.json (a person edits them while the app runs), enrolled devices are workDir/devices.json (deleting
 * an entry removes the device) and reports go to workDir/reports.log. Activation codes, branding and release files
 * come from [dataDir].
 */
class ControlPanelServer(private val dataDir: File, private val workDir: File, private var port: Int = 0) {
    /** Put in place of `${provider}` in the files this server hands out. */
    var providerUrl: String = ""
    private var server: HttpServer? = null
    private var base = ""
    /** Tokens handed out while running: a known token whose device is gone answers 410, an unknown one 401. */
    private val issued = Collections.synchronizedSet(HashSet<String>())
    private val pretty = Json { prettyPrint = true }

    fun start(): String {
        workDir.mkdirs()
        val state = File(workDir, "state.json")
        if (!state.exists()) File(dataDir, "state.json").copyTo(state)
        File(workDir, "releases.json").let { if (!it.exists()) File(dataDir, "releases.json").copyTo(it) }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "control-panel").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        // A restart after stop() binds the same port, so the app's setting still points here.
        port = s.address.port
        base = "http://127.0.0.1:$port"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val post = ex.requestMethod == "POST"
        when {
            post && p == listOf("api", "v1", "enroll") -> enroll(ex)
            post && p == listOf("api", "v1", "reclaim") -> reclaim(ex)
            p.size == 5 && p[2] == "devices" && p[4] == "state" -> state(ex)
            post && p.size == 5 && p[2] == "devices" && p[4] == "report" -> report(ex, p[3])
            post && p.size == 5 && p[2] == "devices" && p[4] == "screen" -> screen(ex)
            p.size >= 6 && p[2] == "devices" && p[4] == "branding" ->
                File(dataDir, "branding/" + p.drop(5).joinToString("/")).let {
                    if (it.isFile) ex.send(200, it.readBytes(), "application/octet-stream") else ex.send(404, "{}")
                }
            p == listOf("api", "v1", "releases", "latest") -> {
                val newest = Json.parseToJsonElement(fill(File(workDir, "releases.json").readText())).jsonArray
                    .maxByOrNull { it.jsonObject["build"]!!.jsonPrimitive.intOrNull ?: 0 }
                if (newest == null) ex.send(404, "{}") else ex.send(200, newest.toString())
            }
            p.size == 2 && p[0] == "files" -> File(dataDir, "files/" + p[1]).let {
                if (it.isFile) ex.send(200, it.readBytes(), "application/vnd.android.package-archive") else ex.send(404, "{}")
            }
            else -> ex.send(404, """{"error":"Not found"}""")
        }
    }

    private fun enroll(ex: HttpExchange) {
        val req = ex.json()
        val code = req.str("code")?.trim()
        val codes = Json.parseToJsonElement(File(dataDir, "codes.json").readText()).jsonArray.map { it.jsonPrimitive.content }
        if (code == null || code !in codes) return ex.send(403, """{"error":"Activation code not accepted"}""")
        val id = req.str("deviceId").orEmpty()
        val token = newToken()
        synchronized(this) {
            val devices = devices().filter { it.str("id") != id } + buildJsonObject {
                put("id", id)
                put("token", token)
                put("reclaimHash", req.str("reclaimHash").orEmpty())
                // The rest of what the box sent (its model, platform, network addresses, serial).
                req.filterKeys { it !in setOf("code", "deviceId", "reclaimHash") }.forEach { (k, v) -> put(k, v) }
            }
            saveDevices(devices)
        }
        ex.send(200, buildJsonObject { put("token", token); put("deviceId", id) }.toString())
    }

    private fun state(ex: HttpExchange) {
        if (device(ex) == null) return
        val body = fill(File(workDir, "state.json").readText())
        val maint = Json.parseToJsonElement(body).jsonObject["maintenance"]
            ?.let { (it as? JsonObject)?.get("enabled")?.jsonPrimitive?.booleanOrNull } == true
        val tag = "\"st-m${if (maint) 1 else 0}-${sha256(body.toByteArray()).take(16)}\""
        ex.responseHeaders.set("ETag", tag)
        if (ex.requestHeaders.getFirst("If-None-Match") == tag) return ex.send(304, "")
        ex.send(200, body)
    }

    // A live support session's screen: the latest image is workDir/screen.jpg.
    private fun screen(ex: HttpExchange) {
        if (device(ex) == null) return
        File(workDir, "screen.jpg").writeBytes(ex.requestBody.readBytes())
        ex.send(200, "{}")
    }

    private fun report(ex: HttpExchange, id: String) {
        if (device(ex) == null) return
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(this) { File(workDir, "reports.log").appendText("${Instant.now()}\t$id\t$body\n") }
        val type = runCatching { Json.parseToJsonElement(body).jsonObject.str("type") }.getOrNull()
        // The box ended its support session: the panel marks the session over.
        if (type == "support_end") synchronized(this) {
            File(workDir, "state.json").let { f -> f.writeText(JsonObject(Json.parseToJsonElement(f.readText()).jsonObject + ("supportLive" to JsonPrimitive(false))).toString()) }
        }
        if (type != "heartbeat") return ex.send(200, "{}")
        val st = Json.parseToJsonElement(File(workDir, "state.json").readText()).jsonObject
        ex.send(200, buildJsonObject {
            put("venueId", st["venueId"] ?: JsonNull)
            put("venueName", st["venueName"] ?: JsonNull)
        }.toString())
    }

    private fun reclaim(ex: HttpExchange) {
        val req = ex.json()
        val hash = sha256(req.str("secret").orEmpty().toByteArray())
        val token = newToken()
        val id = synchronized(this) {
            val devices = devices()
            val found = devices.firstOrNull { it.str("reclaimHash").equals(hash, true) } ?: return ex.send(404, "{}")
            val id = found.str("id").orEmpty()
            saveDevices(devices.map { if (it === found) JsonObject(it + ("token" to JsonPrimitive(token))) else it })
            id
        }
        ex.send(200, buildJsonObject { put("deviceId", id); put("token", token) }.toString())
    }

    /** The device the bearer token belongs to; otherwise answers 401 (unknown token) or 410 (device removed). */
    private fun device(ex: HttpExchange): JsonObject? {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val found = synchronized(this) { devices().firstOrNull { it.str("token") == token } }
        if (found == null) {
            if (token in issued) ex.send(410, """{"error":"Device removed"}""") else ex.send(401, """{"error":"Unknown token"}""")
        }
        return found
    }

    private fun devices(): List<JsonObject> = File(workDir, "devices.json").let { f ->
        if (f.exists()) Json.parseToJsonElement(f.readText()).jsonArray.map { it.jsonObject } else emptyList()
    }

    private fun saveDevices(devices: List<JsonObject>) =
        File(workDir, "devices.json").writeText(pretty.encodeToString(JsonArray.serializer(), JsonArray(devices)) + "\n")

    private fun newToken() = UUID.randomUUID().toString().replace("-", "").also { issued.add(it) }

    private fun fill(text: String) = text.replace("\${provider}", providerUrl).replace("\${control}", base)

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    private fun HttpExchange.json() = Json.parseToJsonElement(requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    private fun HttpExchange.send(code: Int, body: String, type: String = "application/json") =
        send(code, body.toByteArray(), type)

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        // A HEAD answer carries the headers only.
        val head = requestMethod == "HEAD"
        sendResponseHeaders(code, if (body.isEmpty() || head) -1 else body.size.toLong())
        if (body.isNotEmpty() && !head) responseBody.write(body)
    }
}
