package tv.medellin.mdetv

import android.os.Looper
import android.view.View
import android.view.accessibility.CaptioningManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.tv.TvRemote

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class CaptionsTest {
    @Test
    fun theCaptionsKeyAndTheInfoBarChipsCycleTheStreamsTracksAndLooks() {
        val tv = TvRemote()
        val activity = tv.box.get()
        val app = activity.app
        val player = activity.player
        app.settings.setRaw("popup_hide_interval", "30") // the info bar stays up from the zap on
        tv.activate(app)
        tv.key("CHANNEL_UP") // channel 2's HLS master declares two audio and two subtitle renditions
        assertTrue(tv.passUntil { player.textChoices().size == 2 && player.audioChoices().size == 2 })
        for ((toast, track) in listOf("CC on" to 0, "CC on" to 1, "CC off" to -1)) {
            tv.key("CAPTIONS"); tv.pass(500)
            assertEquals(toast, app.toast)
            assertEquals(track, player.textChoices().indexOfFirst { it.selected })
        }

        repeat(8) { tv.key("DPAD_RIGHT") } // from Play/Pause along the info bar's chips to Audio, the last
        tv.key("OK")
        assertEquals(1, player.audioChoices().indexOfFirst { it.selected })
        listOf("DPAD_LEFT", "OK", "DPAD_LEFT", "OK", "DPAD_LEFT", "OK").forEach { tv.key(it) }
        assertEquals("semi", app.settings.raw("subtitles_background"))
        assertEquals("medium", app.settings.raw("subtitles_font_size"))
        assertEquals("CC on", app.toast)
        assertEquals(0, player.textChoices().indexOfFirst { it.selected })

        // A system caption-style change repaints the captions while the player shows them, and none once it is closed.
        val subtitles = player.subtitleViews.single()
        val system = shadowOf(activity.getSystemService(CaptioningManager::class.java))
        fun restyled(scale: Float): Boolean {
            subtitles.visibility = View.GONE
            system.setFontScale(scale)
            shadowOf(Looper.getMainLooper()).idle()
            return subtitles.visibility == View.VISIBLE
        }
        assertTrue(restyled(1.5f))
        tv.box.pause().stop().destroy()
        assertFalse(restyled(2f))
    }
}
