// Stand-in for AndroidX Activity Compose's ComponentActivity.setContent: composes the content into a Compose
// ImageComposeScene (Compose's JVM build) the size of the activity's display, with LocalContext as the activity,
// and makes the activity's content view a focused View that hands the activity's key events to the scene (Compose's
// JVM build moves focus on Tab only, so a D-pad key-down Compose leaves unconsumed moves focus here, as on a device).
// ActivityScenes gives the TV box stand-in an activity's scene to render frames from.
package androidx.activity.compose

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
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
private class SceneKeyView(context: Context) : View(context) {
    lateinit var scene: ImageComposeScene
    var focusManager: FocusManager? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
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
