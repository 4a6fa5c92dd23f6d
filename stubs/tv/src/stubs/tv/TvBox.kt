// Stand-in for the TV box the app runs on: launches MdetvApp and MainActivity under Robolectric as the launcher
// would (TV qualifiers, 1920x1080; with -Dtv.device=phone a portrait phone's, 822x1782, and its launcher), with the control panel and provider stand-ins started on 127.0.0.1 and the app's
// control server set to them, then carries out a session script (-Dtv.script): remote-control key presses, typed
// text, touches (`tap X Y`, screen pixels), waits, the control panel stopped and started again (`panel stop`, `panel start`), the USB drive plugged in
// and out (`usb on`, `usb off`; BoxSystem.kt), a restart (`boot`), and screenshots of the
// activity's Compose scene to stubs/tv/out/<name>.png. The app's log goes to stubs/tv/out/app.log. Run by
// stubs/tv/run only (excluded from the normal test run).
package stubs.tv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.activity.compose.ActivityScenes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import stubs.server.ControlPanelServer
import stubs.server.ProviderServer
import tv.medellin.mdetv.MainActivity
import tv.medellin.mdetv.MdetvApp
import java.io.File
import java.io.PrintStream
import java.time.Duration

// The app as the box starts it: the servers are up and the control server pref is set before MdetvApp.onCreate.
// The project's tests start it the same way with their own output folder.
open class TvBoxApp : MdetvApp() {
    open val out = File(System.getProperty("tv.out") ?: "stubs/tv/out")

    override fun onCreate() {
        out.mkdirs()
        ShadowLog.stream = PrintStream(File(out, "app.log"))
        providerUrl = ProviderServer(File("stubs/server/data")).start()
        panel = ControlPanelServer(File("stubs/server/data"), File(out, "panel"))
        panel.providerUrl = providerUrl
        getSharedPreferences("mdetv", Context.MODE_PRIVATE).edit()
            .putString("mdetv_control_server", panel.start()).commit()
        super.onCreate()
    }

    companion object {
        lateinit var panel: ControlPanelServer
        lateinit var providerUrl: String
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TvBoxApp::class, shadows = [UsbPort::class])
// Real text measuring for android.graphics.Paint, which the guide's labels are fitted and centred with.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvBox {
    @Test
    fun session() {
        val phone = System.getProperty("tv.device") == "phone"
        // The box's serial number, as its system reports it.
        ShadowBuild.setSerial("MDEBOX0001")
        if (phone) RuntimeEnvironment.setQualifiers("w411dp-h891dp-port-xhdpi")
        val remote = TvRemote(if (phone) Intent.CATEGORY_LAUNCHER else Intent.CATEGORY_LEANBACK_LAUNCHER)
        for (raw in File(System.getProperty("tv.script")).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("tv> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "key" -> remote.key(words[1], long = words.getOrNull(2) == "long")
                "text" -> remote.text(line.substringAfter(' ').trimStart())
                "tap" -> remote.tap(words[1].toFloat(), words[2].toFloat())
                "wait" -> remote.pass(words[1].toLong())
                // The control panel going away and coming back (on the same port).
                "panel" -> if (words[1] == "stop") TvBoxApp.panel.stop() else TvBoxApp.panel.start()
                // The USB drive (the output folder's usb/) plugged in or out, and a restart of the box.
                "usb" -> remote.system.usb(File((RuntimeEnvironment.getApplication() as TvBoxApp).out, "usb").takeIf { words[1] == "on" })
                "boot" -> remote.system.boot()
                "shot" -> remote.shot(File(System.getProperty("tv.out") ?: "stubs/tv/out", "${words[1]}.png"))
                else -> error("Unknown script line: $line")
            }
        }
    }
}

/**
 * The box's remote and screen: launches MainActivity as the launcher of [category] does, presses keys, touches the
 * screen, lets time pass, shoots.
 */
class TvRemote(category: String = Intent.CATEGORY_LEANBACK_LAUNCHER) {
    val box: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(category)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    ).setup()
    val system = BoxSystem(RuntimeEnvironment.getApplication())

    fun key(name: String, long: Boolean = false) = press(keyCode(name), long = long)

    fun text(s: String) = s.forEach(::type)

    /** A touch at screen pixels ([x], [y]): press and release. */
    fun tap(x: Float, y: Float) {
        scene().sendPointerEvent(PointerEventType.Press, Offset(x, y))
        scene().sendPointerEvent(PointerEventType.Release, Offset(x, y))
        pass(TAP_MS)
    }

    // "OK" is the remote's centre button; other names are KeyEvent.KEYCODE_* without the prefix.
    private fun keyCode(name: String): Int =
        if (name == "OK") KeyEvent.KEYCODE_DPAD_CENTER else KeyEvent::class.java.getField("KEYCODE_$name").getInt(null)

    // One key press per character, shifted for capitals; characters the virtual keyboard lacks are refused.
    private fun type(c: Char) {
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(c))
        val key = events?.firstOrNull { !KeyEvent.isModifierKey(it.keyCode) } ?: error("Cannot type '$c'")
        press(key.keyCode, key.metaState)
    }

    // DOWN then UP through the activity, as the remote delivers them; a long press holds DOWN past the long-press
    // timeout, sending repeats (the first flagged FLAG_LONG_PRESS) before the UP.
    private fun press(code: Int, meta: Int = 0, long: Boolean = false) {
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, meta))
        if (long) {
            pass(ViewConfiguration.getLongPressTimeout().toLong())
            for (repeat in 1..3) {
                val flags = if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0
                send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags))
                pass(REPEAT_MS)
            }
        } else pass(PRESS_MS)
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta))
        pass(PRESS_MS)
    }

    private fun send(e: KeyEvent) {
        box.get().dispatchKeyEvent(e)
    }

    // Lets time pass in steps: the main looper runs what is due, background threads get the same real time, and a
    // frame is drawn when the scene has something to recompose, lay out or draw; the effects that frame started run
    // right after it, as on a device (a focus the frame moves is taken before the next key).
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(STEP_MS, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            system.run()
            Thread.sleep(step)
            if (scene().hasInvalidations()) {
                scene().render(SystemClock.uptimeMillis() * 1_000_000)
                shadowOf(Looper.getMainLooper()).idle()
            }
            left -= step
        }
    }

    fun scene() = ActivityScenes[box.get()] ?: error("MainActivity has no content")

    fun shot(file: File) {
        val png = scene().render(SystemClock.uptimeMillis() * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
        file.writeBytes(png.bytes)
    }

    /** Lets time pass until [done] holds (at most [ms]); true when it did. */
    fun passUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { pass(STEP_MS); left -= STEP_MS }
        return done()
    }

    private companion object {
        const val STEP_MS = 100L
        const val PRESS_MS = 100L
        const val REPEAT_MS = 50L
        const val TAP_MS = 300L
    }
}
