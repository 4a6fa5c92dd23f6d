// Stand-in for AndroidX Activity Compose's ComponentActivity.setContent: composes the content into a Compose
// ImageComposeScene (Compose's JVM build) the size of the activity's display, with LocalContext as the activity,
// and makes the activity's content view a focused View that hands the activity's key events to the scene (Compose's
// JVM build moves focus on Tab only, so a D-pad key-down Compose leaves unconsumed moves focus here, as on a device).
// AndroidView's views are its children; drawing it (a capture of the window) draws the scene's frame. ActivityScenes gives the TV box stand-in an activity's scene to render frames from.
package androidx.activity.compose

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusDirection as Direction
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.toComposeKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import java.util.WeakHashMap

object ActivityScenes {
    private val scenes = WeakHashMap<Activity, ImageComposeScene>()

    operator fun get(activity: Activity): ImageComposeScene? = scenes[activity]

    internal operator fun set(activity: Activity, scene: ImageComposeScene) {
        scenes[activity] = scene
    }
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    val view = SceneKeyView(this)
    // Effects and recomposition run on the main looper, as on a device.
    view.scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), Dispatchers.Main) {
        view.focusManager = LocalFocusManager.current
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
    ActivityScenes[this] = view.scene
    setContentView(view)
}

// The activity's content view: it holds focus, so the window hands it the key events, and passes them to Compose.
// It holds the views AndroidView hosts, each where AndroidView lays it out.
private class SceneKeyView(context: Context) : ViewGroup(context) {
    lateinit var scene: ImageComposeScene
    var focusManager: FocusManager? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    // A capture of the window (View.draw into a bitmap) gets the scene's frame.
    override fun dispatchDraw(canvas: Canvas) {
        val png = scene.render(SystemClock.uptimeMillis() * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes
        BitmapFactory.decodeByteArray(png, 0, png.size)?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (scene.sendKeyEvent(event.toComposeKeyEvent())) return true
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> Direction.Up
            KeyEvent.KEYCODE_DPAD_DOWN -> Direction.Down
            KeyEvent.KEYCODE_DPAD_LEFT -> Direction.Left
            KeyEvent.KEYCODE_DPAD_RIGHT -> Direction.Right
            else -> return false
        }
        return event.action == KeyEvent.ACTION_DOWN && focusManager?.moveFocus(direction) == true
    }
}
