// Stand-in for Media3's Timeline: the player's single window (duration, live, default position).
package androidx.media3.common

class Timeline internal constructor(
    internal val durationMs: Long,
    internal val live: Boolean,
    internal val defaultPositionMs: Long,
    val isEmpty: Boolean = false,
) {
    /**
     * windowIndex is ignored, so any index gives the one window, even on EMPTY, where Media3
     * throws IndexOutOfBoundsException.
     */
    fun getWindow(windowIndex: Int, window: Window): Window {
        window.durationMs = durationMs
        window.live = live
        window.defaultPositionMs = defaultPositionMs
        return window
    }

    class Window {
        var durationMs = C.TIME_UNSET
            internal set
        var defaultPositionMs = 0L
            internal set
        internal var live = false

        fun isLive() = live
    }

    companion object {
        internal val EMPTY = Timeline(C.TIME_UNSET, false, 0L, isEmpty = true)
    }
}
