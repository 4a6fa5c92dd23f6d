package tv.medellin.mdetv

import java.io.File
import stubs.tv.TvBoxApp

/** The app as the TV box starts it (servers on 127.0.0.1), writing its log and panel files under the build folder. */
class TestApp : TvBoxApp() {
    override val out = File(System.getProperty("build.dir") ?: "target", "tv-test").absoluteFile

    // The tests start full screen (Settings' "Start full screen"); StartTest turns it off for the guide home.
    override fun onCreate() {
        getSharedPreferences("mdetv", MODE_PRIVATE).edit().putString("play_last_fullscreen", "true").commit()
        super.onCreate()
    }
}
