package tv.medellin.mdetv

import android.os.Looper
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.tv.TvRemote
import tv.medellin.mdetv.control.SupportControl

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTest {
    @Test
    fun asksShowTheBarAndAreAnsweredByKeyOrByTheCountdownAndALiveSessionEnds() {
        val tv = TvRemote()
        tv.activate()
        val app = testApp
        fun ask(n: Int, type: String) = applyState { it.copy(supportAsk = SupportControl.Ask("${app.deviceId}-$n", type)) }
        fun shown(text: String) = tv.passUntil { tv.texts().any { it.startsWith(text) } }.also { tv.pass(500) }
        fun answered(n: Int, answer: String) = tv.passUntil { reports().any { "\"askId\":\"${app.deviceId}-$n\"" in it && "\"answer\":\"$answer\"" in it } }
        ask(1, "view")
        assertTrue(shown("Support wants to see this box and use the remote · "))
        // Keys are swallowed while the ask is up: the guide does not open.
        tv.key("MENU")
        assertNull(tv.box.get().guideKey)
        tv.key("OK")
        assertTrue(answered(1, "allow"))
        // Allowed, a restart goes the panel's staff-restart way: playback stops and starts again.
        val seen = reports().size
        ask(5, "restart")
        assertTrue(shown("Support wants to restart MDETV"))
        tv.key("OK")
        assertTrue(tv.passUntil { reports().drop(seen).any { "\"playing\":\"\"" in it } && tv.box.get().player.exo.isPlaying })
        // Allowed, an update is downloaded, checked and handed to the installer; Back on one denies it.
        val sha = Json.parseToJsonElement(File("stubs/server/data/releases.json").readText()).jsonArray[0].jsonObject["sha256"]!!.jsonPrimitive.content
        val apk = app.settings.raw("mdetv_control_server").trimEnd('/') + "/files/mde-player-0.3.29.apk"
        fun update(n: Int) = applyState { it.copy(supportAsk = SupportControl.Ask("${app.deviceId}-$n", "install_apk", 168, "0.3.29", sha, apk)) }
        update(6)
        assertTrue(shown("Support wants to install an update"))
        tv.key("OK")
        assertTrue(tv.passUntil { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        update(7)
        assertTrue(shown("Support wants to install an update"))
        tv.key("BACK")
        assertTrue(answered(7, "deny"))
        ask(2, "restart")
        assertTrue(shown("Support wants to restart MDETV"))
        tv.key("DPAD_DOWN"); tv.key("OK")
        assertTrue(answered(2, "deny"))
        ask(3, "view")
        assertTrue(shown("Support wants to see this box"))
        tv.key("BACK")
        assertTrue(answered(3, "deny"))
        // Unanswered, the pick moves to Deny for the last ten seconds and the end denies it.
        ask(4, "view")
        assertTrue(shown("Support wants to see this box"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(81))
        assertTrue(app.supportPickDeny && app.supportAsk != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(answered(4, "deny"))
        // A live session: the panel gets the screen every few seconds until End; holding Down arms End, OK ends it.
        val screen = File(app.out, "panel/screen.jpg").apply { delete() }
        val original = panelState { JsonObject(it + ("supportLive" to JsonPrimitive(true))) }
        try {
            assertTrue(shown("Support can see this box"))
            assertTrue(tv.passUntil { screen.exists() })
            assertEquals(1920, ImageIO.read(screen).width)
            tv.key("DPAD_DOWN", long = true)
            assertTrue(app.supportEndArmed)
            tv.key("OK")
            assertTrue(tv.passUntil { reports().any { "\"support_end\"" in it } })
            tv.pass(500); screen.delete(); tv.pass(8000)
            assertFalse(screen.exists() || app.supportLive)
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun theKeysComeBackWhenTheBarLetsGo() {
        val tv = TvRemote()
        tv.activate()
        val app = testApp
        tv.pass(6000) // the info line hides, so only the root can take the keys back
        applyState { it.copy(supportAsk = SupportControl.Ask("${app.deviceId}-1", "view")) }
        assertTrue(tv.passUntil { tv.texts().any { it.startsWith("Support wants to see this box") } })
        tv.pass(500)
        tv.key("OK")
        val original = panelState { JsonObject(it + ("supportLive" to JsonPrimitive(true))) }
        try {
            // Full screen again after the ask: a long Back opens the exit prompt, then arms End; OK ends the session.
            assertTrue(tv.passUntil { tv.texts().any { it.startsWith("Support can see this box") } })
            tv.key("BACK", long = true)
            assertTrue(app.supportEndArmed)
            tv.key("OK")
            assertTrue(tv.passUntil { reports().any { "\"support_end\"" in it } })
            // The exit prompt under the bar has the keys back: Stay closes it.
            tv.pass(2000)
            tv.key("DPAD_DOWN"); tv.key("OK")
            assertFalse("Exit MDE Player?" in tv.texts() || tv.box.get().isFinishing)
        } finally {
            restorePanelState(original)
        }
    }
}
