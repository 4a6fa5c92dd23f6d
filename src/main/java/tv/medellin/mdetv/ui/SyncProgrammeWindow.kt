package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Programme

/**
 * Window math: drive the window + column from the focused programme. The window moves to the
 * programme's half hour unless enough of it is already shown; the column then follows the
 * same programme in the new window.
 */
internal suspend fun syncProgrammeWindow(
    sel: Programme?,
    visibleMin: Int,
    curCh: Channel?,
    windowStart: androidx.compose.runtime.MutableLongState,
    app: MdetvApp,
    windowEnd: Long,
    col: androidx.compose.runtime.MutableIntState,
) {
    val cp = sel ?: return
    val fs = cp.start; val fe = cp.stop
    var ws = windowStart.value
    val winMs = visibleMin * 60_000L
    // With zero or negative visibleMin the window is left where it is.
    if (winMs > 0) {
        val winUntil = ws + winMs
        // A programme counts as at least one minute long.
        val end = maxOf(fe, fs + 60_000L)
        val shownMs = (minOf(end, winUntil) - maxOf(fs, ws))
        // At least 20 minutes must be on screen, or the whole programme if it is shorter.
        val needMs = minOf(20 * 60_000L, end - fs)
        val visible = fs >= ws && fs < winUntil
        // A programme starting at or after the window end always moves the window; one that
        // started earlier stays put if enough of it is shown.
        if (!(if (visible) shownMs >= needMs else fs < ws && shownMs >= needMs)) {
            // Snaps to the half hour: a start of 10:47 gives 10:30.
            ws = fs - (fs % 1_800_000L)
        }
    }
    if (ws != windowStart.value) {
        windowStart.value = ws
        val rowProgs = curCh?.let { programmesFor(app, windowEnd, ws, it) } ?: emptyList()
        // The column changes only if the same programme is found in the new row; otherwise it
        // keeps its old value.
        rowProgs.indexOfFirst { it.start == fs && it.stop == fe }
            .let { if (it >= 0) col.intValue = it }
    }
}
