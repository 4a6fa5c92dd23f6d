/*
 * Robolectric test of the update check in Settings' About. It serves a releases file equal to the
 * installed build and expects the latest-version toast. It then serves a newer version and build,
 * which must be offered and, on Install, handed to the system installer as an APK intent. The
 * served file is copied back afterwards.
 */
package tv.medellin.mdetv

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.tv.TvRemote

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class UpdateTest {
    @Test
    fun anEqualReleaseIsTheLatestAndANewerOneIsOfferedDownloadedAndHandedToTheInstaller() {
        val tv = TvRemote()
        val app = tv.box.get().app
        val served = File((app as TestApp).out, "panel/releases.json")
        val data = File("stubs/server/data/releases.json")
        try {
            // The served copy starts equal to the stub data, and that copy is what the check finds
            // equal to the running build.
            data.copyTo(served, true)
            tv.openSettings(app)
            // Six steps down reach About.
            repeat(6) { tv.key("DPAD_DOWN") }
            tv.key("OK"); tv.pass(500) // About, its Check for updates focused
            tv.key("OK")
            assertTrue(tv.passUntil { app.toast == "You're on the latest version" })

            // Raising both the version string and the build number makes the served release newer
            // than the installed one.
            served.writeText(data.readText().replace("\"0.3.29\"", "\"0.3.30\"").replace("\"build\": 168", "\"build\": 169"))
            tv.key("OK")
            assertTrue(tv.passUntil { app.updater.offer != null })
            assertEquals("0.3.30", app.updater.offer!!.version)
            tv.pass(500)
            tv.key("OK") // Install: the APK is downloaded, its sha256 checked, and it goes to the system installer
            assertTrue(tv.passUntil { shadowOf(app).peekNextStartedActivity() != null })
            assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        } finally {
            // Copying the stub data back leaves the served releases file as other tests expect it.
            data.copyTo(served, true)
        }
    }
}
