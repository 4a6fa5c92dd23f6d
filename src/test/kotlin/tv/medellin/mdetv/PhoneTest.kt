package tv.medellin.mdetv

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvRemote

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-xhdpi", application = TestApp::class)
class PhoneTest {
    @Test
    fun thePhoneHomePlaysATappedRowAndBackStepsOutToTheExitPrompt() {
        val tv = TvRemote()
        val a = tv.box.get()
        val app = a.app
        tv.pass(3000); tv.text("1234"); tv.key("ENTER"); tv.key("OK")
        assertTrue(tv.passUntil(15_000) { a.player.exo.playbackState == Player.STATE_READY })
        val news = app.groups.first { it.name == "News" }.channels
        // The second touch row of the Live tab plays its channel.
        tv.tap(400f, 820f)
        assertEquals(news[1].id, app.settings.raw("mdetv_last_channel"))
        // The Favorites tab, then the picture full screen: Back leaves the full screen, then goes to the Live tab,
        // then arms the exit and at last asks.
        tv.tap(400f, 517f)
        tv.tap(400f, 200f)
        tv.key("BACK")
        tv.key("BACK")
        assertNull(app.toast)
        tv.key("BACK")
        assertEquals("Press back again to exit", app.toast)
        tv.key("BACK")
        tv.pass(300)
        tv.key("ENTER")
        assertTrue(a.isFinishing)
    }
}
