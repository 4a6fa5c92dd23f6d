// Stand-in for Compose Android's AndroidView (not in Compose's JVM build): creates the view once from its factory,
// adds it to the activity's content view (setContent's) while composed, runs update on each composition, and lays
// the view out (View.layout) at the place and size Compose gives it, in window pixels. It draws nothing into the scene.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        val host = (context as Activity).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        host.addView(view)
        onDispose { host.removeView(view) }
    }
    SideEffect { update(view) }
    Layout(modifier.onGloballyPositioned { c ->
        val r = c.boundsInWindow()
        view.layout(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt())
    }) { _, constraints ->
        layout(
            if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth,
            if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight,
        ) {}
    }
}
