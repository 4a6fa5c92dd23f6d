package tv.medellin.mdetv

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.control.SupportControl

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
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
        // A live session: holding Down arms End, OK ends it.
        applyState { it.copy(supportAsk = null, supportLive = true) }
        assertTrue(shown("Support can see this box"))
        tv.key("DPAD_DOWN", long = true)
        assertTrue(app.supportEndArmed)
        tv.key("OK")
        assertTrue(tv.passUntil { reports().any { "\"support_end\"" in it } })
    }
}
