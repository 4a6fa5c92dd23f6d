package tv.medellin.mdetv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        assertTrue(tv.passUntil { activity.splashDone && activity.app.activation == MdetvApp.Activation.NEEDS_CODE })
        assertEquals(Gate.None, activity.app.gate)
    }
}
