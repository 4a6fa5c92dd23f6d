package tv.medellin.mdetv.control

import android.util.Log
import android.view.KeyEvent
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import tv.medellin.mdetv.AppRelease
import tv.medellin.mdetv.Install
import tv.medellin.mdetv.MdetvApp

/**
 * Support sessions the control panel asks for: the ask (view/remote, restart, install), the answer
 * sent back as a report and, once allowed, what it asked for; the live session's screen and its End.
 */
object SupportControl {
    /** An ask; install_apk carries the release to install (build, version, sha256, url). */
    @Serializable
    data class Ask(
        val id: String, val type: String = "view",
        val build: Int = 0, val version: String = "", val sha256: String? = null, val url: String? = null,
    )

    private val answered = HashSet<String>()

    fun pendingAsk(): Ask? = MdetvApp.instance.supportAsk

    /** Takes the panel's ask and live flag from its state; an answered ask is not shown again. */
    fun onState(app: MdetvApp, ask: Ask?, live: Boolean) {
        app.supportAsk = ask?.takeIf { it.id !in answered }
        app.supportLive = live
        if (!live) app.supportEndArmed = false
    }

    fun resolveAsk(allow: Boolean) {
        val app = MdetvApp.instance
        val ask = app.supportAsk ?: return
        if (allow) answer(app, ask, "allow") else deny(app, ask, false)
    }

    fun deny(app: MdetvApp, ask: Ask, timeout: Boolean) = answer(app, ask, if (timeout) "timeout" else "deny")

    private fun answer(app: MdetvApp, ask: Ask, answer: String) {
        answered += ask.id
        app.supportAsk = null
        app.supportPickDeny = false
        Log.i("MDETV", "support ask ${ask.id} ${ask.type} -> $answer")
        app.scope.launch(Dispatchers.IO) {
            app.control.report(mapOf("type" to "support_answer", "askId" to ask.id, "ask" to ask.type, "answer" to answer))
        }
        if (answer == "allow") when (ask.type) {
            // The panel's staff restart path: the root's staffRestartAt effect, then the tune.
            "restart" -> app.staffRestartAt = System.currentTimeMillis()
            "install_apk" -> ask.url?.let { url -> app.scope.launch { Install.install(app, AppRelease(ask.build, ask.version, ask.sha256, url)) } }
        }
    }

    /** While the session is live, posts what the screen shows ([capture], a JPEG) every few seconds. */
    suspend fun shareScreen(app: MdetvApp, capture: () -> ByteArray?) {
        val path = "api/v1/devices/${URLEncoder.encode(app.control.deviceId, "UTF-8")}/screen"
        while (app.supportLive) {
            capture()?.let { jpeg -> withContext(Dispatchers.IO) { app.control.postJpeg(path, jpeg) } }
            delay(SCREEN_EVERY_MS)
        }
    }

    private const val SCREEN_EVERY_MS = 3_000L

    fun setPickDeny(deny: Boolean) { MdetvApp.instance.supportPickDeny = deny }

    fun clearEndArm() { MdetvApp.instance.supportEndArmed = false }

    /** Ends the live support session. */
    fun acceptEnd() {
        val app = MdetvApp.instance
        app.supportEndArmed = false
        app.supportLive = false
        app.scope.launch(Dispatchers.IO) { app.control.report(mapOf("type" to "support_end")) }
    }

    /** Keys while support is live: holding down or back arms End, up disarms it, OK ends; other keys pass. */
    fun onBarKey(app: MdetvApp, e: KeyEvent): Boolean {
        if (e.action != KeyEvent.ACTION_DOWN || !app.supportLive || app.supportAsk != null) return false
        return when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK -> if (e.repeatCount > 0) { app.supportEndArmed = true; true } else false
            KeyEvent.KEYCODE_DPAD_UP -> if (app.supportEndArmed) { clearEndArm(); true } else false
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (app.supportEndArmed) { acceptEnd(); true } else false
            else -> false
        }
    }
}
