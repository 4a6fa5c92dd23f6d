// Stand-in for AndroidX Core's WindowInsetsControllerCompat: keeps the behaviour and the hidden bar
// types set on it; a device stand-in has no system bars to hide or show.
package androidx.core.view

import android.view.View
import android.view.Window

class WindowInsetsControllerCompat(val window: Window, val view: View) {
    var systemBarsBehavior = 0
    // Bit set of the WindowInsetsCompat.Type values currently hidden.
    var hiddenTypes = 0
        private set

    fun hide(types: Int) {
        hiddenTypes = hiddenTypes or types
    }

    fun show(types: Int) {
        hiddenTypes = hiddenTypes and types.inv()
    }

    companion object {
        const val BEHAVIOR_SHOW_BARS_BY_SWIPE = 1
    }
}
