// Stand-in for AndroidX Activity's ComponentActivity: the Activity base class MainActivity extends (setContent is
// its Compose extension); the composition setContent made ends with the activity, as a ComposeView's does.
package androidx.activity

import android.app.Activity
import androidx.activity.compose.ActivityScenes

open class ComponentActivity : Activity() {
    override fun onDestroy() {
        ActivityScenes[this]?.close()
        super.onDestroy()
    }
}
