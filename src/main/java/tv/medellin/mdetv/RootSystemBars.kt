package tv.medellin.mdetv

import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hides the system bars for landscape video and shows them again otherwise.
 */
internal fun applySystemBars(activity: MainActivity, landscapeVideo: Boolean) {
    // A new controller is built on each call; a repeated call just reapplies the same state.
    val c = WindowInsetsControllerCompat(
        activity.window,
        activity.window.decorView,
    )
    if (landscapeVideo) {
        // The behavior is set before hiding, so an edge swipe can bring the hidden bars back.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        c.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
    } else c.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
}
