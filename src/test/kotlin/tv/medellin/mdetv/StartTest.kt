/*
 * Robolectric tests that drive a TvRemote through the app's start. The first test checks that the
 * splash finishes and that the app then waits for an activation code with no gate up. The second
 * test activates with a code and plays on the guide home. It then sets play_last_fullscreen and
 * starts a new box, which must play at once with the guide's ON NOW gone.
 */
package tv.medellin.mdetv

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.tv.TvRemote

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class StartTest {
    @Test
    fun startsThroughTheSplashToTheWelcomeScreen() {
        val tv = TvRemote()
        val activity = tv.box.get()
        assertTrue(!activity.splashDone)
        // passUntil keeps passing time until both conditions hold, and returns false if they never
        // do.
        assertTrue(tv.passUntil { activity.splashDone && activity.app.activation == MdetvApp.Activation.NEEDS_CODE })
        assertEquals(Gate.None, activity.app.gate)
    }

    @Test
    fun theTvStartsOnTheGuideWithTheRememberedChannelAndFullScreenWhenSet() {
        val settings = (RuntimeEnvironment.getApplication() as MdetvApp).settings
        settings.setRaw("play_last_fullscreen", "false")
        val tv = TvRemote()
        tv.pass(3000); tv.text("1234"); tv.key("ENTER"); tv.key("OK")
        assertTrue(tv.passUntil(15_000) { tv.box.get().player.exo.playbackState == Player.STATE_READY })
        assertTrue("ON NOW" in tv.texts())
        // The next start plays full screen.
        settings.setRaw("play_last_fullscreen", "true")
        // The first activity is taken through pause, stop and destroy before a second TvRemote
        // starts a fresh one, so the new start reads the setting written just before it.
        tv.box.pause().stop().destroy()
        val next = TvRemote()
        next.pass(5000)
        assertTrue(next.box.get().player.exo.playbackState == Player.STATE_READY)
        assertFalse("ON NOW" in next.texts())
    }
}
