/*
 * Talks to a control panel's device API over OkHttp. Enrollment with a code, or reclaim with a
 * secret, yields a bearer token in settings; every authenticated call reads that token afresh, and
 * most calls first check isEnrolled. State polls use ETag caching, and each fetched ManagedState
 * is written to stateFile so the constructor can restore it after a restart. Playing telemetry is
 * debounced by coroutines on an IO scope, while the other calls block on execute() and must run
 * off the main thread.
 */
package tv.medellin.mdetv.control

import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.medellin.mdetv.data.DeviceIdentity
import tv.medellin.mdetv.data.Settings

/**
 * Client for the control panel's device API: enrollment, state polling and reports.
 */
class ControlClient(
    private val http: OkHttpClient,
    private val settings: Settings,
    var deviceId: String,
    private val stateFile: File,
) {
    /**
     * Last applied state: restored from stateFile at construction, replaced through apply, and
     * cleared by unenroll.
     */
    var current: ManagedState? = null
        private set
    /**
     * Normalized ETag of the last full state response, sent as If-None-Match; null forces an
     * unconditional fetch.
     */
    private var etag: String? = null
    /**
     * reclaim returns null while this is blank; enroll sends its sha256 hash so a later reclaim
     * can present the secret itself.
     */
    var reclaimSecret = ""
    /**
     * Label the pending dwell job will send; an empty string marks a cleared now-playing entry.
     */
    private var pendingPlaying: String? = null
    /**
     * Watching label and time of the last playing report, used at the repeat check inside the
     * dwell job.
     */
    private var lastPlayingSent: String? = null
    private var lastPlayingAt: Long = 0L
    /**
     * Cancelled on each notifyPlaying so only the latest label can outlast the dwell.
     */
    private var playingJob: Job? = null
    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the scope or sibling
     * reports.
     */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Extra identity fields sent on enrollment. */
    var identityExtra: () -> Map<String, String> = { emptyMap() }

    private val jsonType = "application/json".toMediaType()
    /**
     * Unknown server fields are ignored rather than failing decoding of ManagedState.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // A missing, unreadable or undecodable state file gives null instead of failing
        // construction.
        current = runCatching {
            if (stateFile.exists()) json.decodeFromString<ManagedState>(stateFile.readText()) else null
        }.getOrNull()
        val lastPlaying = settings.raw("mdetv_last_playing").trim()
        if (lastPlaying.isNotEmpty()) looksLikeChannelId(lastPlaying)
    }

    val server: String
        get() {
            val override = settings.raw("mdetv_control_server").trim()
            val value = (override.ifBlank { null } ?: DEFAULT_CONTROL_SERVER).trimEnd('/')
            if (override.isBlank() && value.isNotBlank()) settings.set(value, "mdetv_control_server")
            return value
        }

    /**
     * Both a nonblank token and a nonblank server are required.
     */
    fun isEnrolled(): Boolean =
        settings.raw("mdetv_control_token").isNotBlank() && server.isNotBlank()

    /**
     * The etag is dropped with the state, so a later poll cannot get a 304 against state this
     * device no longer holds.
     */
    fun unenroll() {
        settings.set("", "mdetv_control_token")
        current = null
        etag = null
        stateFile.delete()
    }

    fun url(path: String) = "${server.trimEnd('/')}/$path"

    /**
     * A file write failure is thrown to the caller after current has already changed.
     */
    fun apply(st: ManagedState) {
        current = st
        stateFile.writeText(json.encodeToString(st))
    }

    fun enroll(code: String) {
        val hint = Build.MODEL
        val clean = code.trim()
        val base = server
        require(base.isNotBlank()) { "No control server is configured." }
        val body = buildMap {
            put("code", clean)
            put("deviceId", deviceId)
            put("nickname", hint)
            put("platform", "android")
            put("app", "MDETV")
            put("reclaimHash", sha256(reclaimSecret))
            // Blank extra values are skipped; nonblank ones replace earlier keys of the same name.
            identityExtra().forEach { (k, v) -> if (v.isNotBlank()) put(k, v) }
        }
        http.newCall(
            Request.Builder()
                .url(url("api/v1/enroll"))
                .post(json.encodeToString(body).toRequestBody(jsonType))
                .build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Activation code not accepted")
            // A success body without "token" throws here, before settings are touched.
            val obj = json.parseToJsonElement(resp.body!!.string()).jsonObject
            settings.set(obj["token"]!!.jsonPrimitive.content, "mdetv_control_token")
            // The server's deviceId is only considered when it has 8 to 64 characters;
            // preferShownId chooses between it and the current id.
            obj["deviceId"]?.jsonPrimitive?.content
                ?.takeIf { it.length in 8..64 }?.let { deviceId = DeviceIdentity.preferShownId(deviceId, it) }
        }
    }

    /**
     * Null when not enrolled or on any non-success status. relPath is URL-encoded as one segment,
     * so "logo/a.png" goes out as "logo%2Fa.png".
     */
    @Throws(IOException::class)
    fun downloadBranding(relPath: String): ByteArray? {
        if (!isEnrolled()) return null
        return http.newCall(
            Request.Builder()
                .url(url("api/v1/devices/${URLEncoder.encode(deviceId, "UTF-8")}/branding/${URLEncoder.encode(relPath, "UTF-8")}"))
                .header("Authorization", "Bearer ${settings.raw("mdetv_control_token")}")
                .get()
                .build(),
        ).execute().use { resp ->
            if (resp.code == 404 || !resp.isSuccessful) null else resp.body?.bytes()
        }
    }

    /** Fetches current state. Returns null if unchanged (304). Throws GoneException if unenrolled remotely. */
    fun poll(): ManagedState? {
        // The first try is conditional; a non-null result is fresh state already applied.
        val result = pollOnce(useETag = true)
        if (result != null) return result
        // 304 Not Modified — cache desync guard
        val tag = etag
        // After a 304, an etag containing "-m1-" while local maintenance is not enabled (or there
        // is no state) counts as a desync. The tag is dropped and one unconditional fetch follows.
        if (tag != null && tag.contains("-m1-") && current?.maintenance?.enabled != true) {
            Log.w("MDETV", "state poll 304 etag=$etag but local maint=false; refetch without If-None-Match")
            etag = null
            return pollOnce(useETag = false)
        }
        return null
    }

    /**
     * If-None-Match is sent only when useETag is true and an etag is stored.
     */
    fun pollOnce(useETag: Boolean): ManagedState? {
        val call = http.newCall(
            Request.Builder()
                .url(url("api/v1/devices/${URLEncoder.encode(deviceId, "UTF-8")}/state"))
                .header("Authorization", "Bearer ${settings.raw("mdetv_control_token")}")
                .apply { if (useETag) etag?.let { header("If-None-Match", it) } }
                .get().build(),
        )
        call.execute().use { resp ->
            fun maintLog(suffix: String, maint: Boolean?) {
                Log.i("MDETV", "state poll $suffix etag=$etag maint=$maint")
            }
            if (resp.code == 304) {
                maintLog("304", current?.maintenance?.enabled)
                return null
            }
            // Unenrolling before the throw means callers that catch GoneException already see
            // isEnrolled() as false.
            if (resp.code == 401 || resp.code == 410) {
                unenroll()
                throw GoneException()
            }
            // Other failures leave current and etag unchanged.
            if (!resp.isSuccessful) throw IOException("Control server error ${resp.code}")
            val body = resp.body!!.string()
            val state = json.decodeFromString<ManagedState>(body)
            // apply runs before the etag is stored, so a failed file write keeps the old tag and
            // the next poll fetches again.
            apply(state)
            val raw = resp.header("ETag")
            // W/"abc-gzip" becomes "abc" with its quotes kept; an empty result gives null.
            val tag = raw?.removePrefix("W/")?.replace("-gzip", "", ignoreCase = true)?.trim()?.takeIf { it.isNotEmpty() }
            etag = tag
            Log.i(
                "MDETV",
                "state poll ${resp.code} ver=${state.version} maint=${state.maintenance?.enabled} etag=$etag",
            )
            return state
        }
    }

    /** Reclaims the device with the reclaim secret; returns the device id the server assigns, or null. */
    @Throws(IOException::class)
    fun reclaim(deviceIdHint: String, extra: Map<String, String>): String? {
        // No request is made without both a server and a secret.
        if (server.isBlank() || reclaimSecret.isBlank()) return null
        val body = buildMap {
            put("secret", reclaimSecret)
            (deviceIdHint.ifBlank { null } ?: deviceId).takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            extra.forEach { (k, v) -> if (v.isNotBlank()) put(k, v) }
        }
        http.newCall(
            Request.Builder()
                .url(url("api/v1/reclaim"))
                .post(json.encodeToString(body).toRequestBody(jsonType))
                .build(),
        ).execute().use { resp ->
            if (resp.code == 404) return null
            if (!resp.isSuccessful) throw IOException("Control server error ${resp.code}")
            val obj = json.parseToJsonElement(resp.body!!.string()).jsonObject
            // Here the response must contain both deviceId and token; deviceId is updated before
            // the token is stored.
            deviceId = DeviceIdentity.preferShownId(deviceId, obj["deviceId"]!!.jsonPrimitive.content)
            settings.set(obj["token"]!!.jsonPrimitive.content, "mdetv_control_token")
            return deviceId
        }
    }

    /**
     * Starts dwell-gated `playing` telemetry. Cancels any pending send and reports
     * only after PLAYING_DWELL_MS; an unchanged label is re-sent at most every
     * PLAYING_REPORT_MIN_MS.
     */
    fun notifyPlaying(nowPlaying: String?, playlistId: String?, playlistName: String?) {
        if (!isEnrolled()) return
        val label = playingLabel(nowPlaying)
        // Cancelled before branching, so a clear also aborts a pending send of the previous label.
        playingJob?.cancel()
        if (label.isEmpty()) {
            // Clear the now-playing entry right away so the panel does not show a stale one.
            pendingPlaying = ""
            lastPlayingSent = ""
            settings.set("", "mdetv_last_playing")
            // A clear is reported at once, with no dwell.
            reportScope.launch {
                report(mapOf("type" to "playing", "playing" to ""))
            }
            return
        }
        val watching = watchingLabel(playlistName, label)
        pendingPlaying = label
        settings.set(label, "mdetv_last_playing")
        // Label A at t=0 then B at t=1s cancels A's job, so only B is reported, at t=3s. If B's
        // watching label equals the last one sent less than 120s ago, nothing is sent.
        playingJob = reportScope.launch {
            delay(PLAYING_DWELL_MS)
            // pendingPlaying is read again when the dwell ends, and the send is skipped if it is
            // now null or empty.
            val target = pendingPlaying ?: return@launch
            if (target.isEmpty()) return@launch
            val now = System.currentTimeMillis()
            if (watching == lastPlayingSent && now - lastPlayingAt < PLAYING_REPORT_MIN_MS) {
                return@launch
            }
            report(
                buildMap {
                    put("type", "playing")
                    put("playing", target)
                    put("playlistId", playlistId ?: "")
                    put("playlist", playlistName ?: "")
                },
            )
            lastPlayingSent = watching
            lastPlayingAt = System.currentTimeMillis()
        }
    }

    /**
     * Returns the HTTP success flag; any exception, network or otherwise, becomes false.
     */
    fun report(payload: Map<String, String?>): Boolean {
        if (!isEnrolled()) return false
        val reportType = payload["type"]
        val call = http.newCall(
            Request.Builder()
                .url(url("api/v1/devices/${URLEncoder.encode(deviceId, "UTF-8")}/report"))
                .header("Authorization", "Bearer ${settings.raw("mdetv_control_token")}")
                .post(json.encodeToString(payload).toRequestBody(jsonType))
                .build(),
        )
        return try {
            call.execute().use { resp ->
                if (resp.isSuccessful && reportType == "heartbeat") {
                    // Parse failures are swallowed here and do not change the returned result.
                    runCatching {
                        val body = resp.body?.string().orEmpty()
                        if (body.isNotBlank() && body != "{}") {
                            val obj = json.parseToJsonElement(body).jsonObject
                            // A non-integer venueId gives null.
                            val vid = obj["venueId"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull
                            val vname = obj["venueName"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                            current?.let { apply(it.copy(venueId = vid, venueName = vname)) }
                        }
                    }
                }
                resp.isSuccessful
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike report, failures are thrown to the caller.
     */
    fun reportJson(obj: JsonObject) {
        if (!isEnrolled()) return
        http.newCall(
            Request.Builder()
                .url(url("api/v1/devices/${URLEncoder.encode(deviceId, "UTF-8")}/report"))
                .header("Authorization", "Bearer ${settings.raw("mdetv_control_token")}")
                .post(obj.toString().toRequestBody(jsonType))
                .build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Sync failed ${resp.code}")
        }
    }

    /**
     * path is relative to server; any failure or exception gives false.
     */
    fun postJpeg(path: String, jpeg: ByteArray): Boolean {
        if (!isEnrolled()) return false
        return try {
            http.newCall(
                Request.Builder()
                    .url(url(path))
                    .header("Authorization", "Bearer ${settings.raw("mdetv_control_token")}")
                    .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
                    .build(),
            ).execute().use { resp -> resp.isSuccessful }
        } catch (_: Exception) { false }
    }

    private companion object {
        const val DEFAULT_CONTROL_SERVER = "https://control.example"
        /**
         * 2 s dwell before a playing report is sent.
         */
        const val PLAYING_DWELL_MS = 2_000L
        /**
         * A repeated watching label is re-sent at most once every 2 minutes.
         */
        const val PLAYING_REPORT_MIN_MS = 120_000L
    }
}
