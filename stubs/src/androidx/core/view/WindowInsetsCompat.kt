// Stand-in for AndroidX Core's WindowInsetsCompat.Type: the inset type bits WindowInsetsControllerCompat takes.
package androidx.core.view

class WindowInsetsCompat {
    object Type {
        // Status bar (1) and navigation bar (2).
        @JvmStatic
        fun systemBars(): Int = 3
    }
}
