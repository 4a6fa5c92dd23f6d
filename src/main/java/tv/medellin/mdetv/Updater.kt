package tv.medellin.mdetv

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/** Asks the control panel for the newest release and offers it when it is newer than this build. */
class Updater(private val app: MdetvApp) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The newest release the panel named at the last check. */
    var latest: AppRelease? = null
        private set
    /** The newer release the UI may show as available. */
    val available = mutableStateOf<AppRelease?>(null)
    /** A release offered to the user right now (the prompt shows while set). */
    var offer: AppRelease? by mutableStateOf(null)

    suspend fun check(server: String): AppRelease? = withContext(Dispatchers.IO) {
        val r = runCatching {
            app.http.newCall(Request.Builder().url("${server.trimEnd('/')}/api/v1/releases/latest").build()).execute().use { resp ->
                if (!resp.isSuccessful) null else json.decodeFromString(AppRelease.serializer(), resp.body!!.string())
            }
        }.getOrNull()
        latest = r?.takeIf { isNewer(it) }
        latest
    }

    /** Checks and offers a newer release; false when this build is the latest. */
    suspend fun checkAndOffer(server: String): Boolean {
        val r = check(server) ?: return false
        available.value = r
        offer = r
        return true
    }

    private fun isNewer(r: AppRelease) = r.build > BUILD || newer(r.version, VERSION)

    companion object {
        const val VERSION = "0.3.29"
        const val BUILD = 168

        /** True when dotted version [a] is above [b]: "0.3.30" > "0.3.29", "1.0" > "0.9.9". */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}

/** Downloads an offered release, checks its sha256 and hands the APK to the system installer. */
object Install {
    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    suspend fun install(app: MdetvApp, r: AppRelease): Boolean = withContext(Dispatchers.IO) {
        cancelled = false
        val apk = File(app.cacheDir, "update-${r.build}.apk")
        val ok = runCatching {
            app.http.newCall(Request.Builder().url(r.url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                apk.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
                !cancelled && (r.sha256 == null || sha256Of(apk).equals(r.sha256, true))
            }
        }.getOrDefault(false)
        Log.i("MDETV", "update ${r.version} download ok=$ok")
        if (ok) app.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        else apk.delete()
        ok
    }

    private fun sha256Of(f: File): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
