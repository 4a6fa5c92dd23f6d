package tv.medellin.mdetv.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.androidKeyEvent
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Programme

/**
 * Grid-level key handling: hands the native key event together with the guide state to
 * handleNative and returns its result.
 */
internal class GuideHomeKeyHandler(
    private val overlayOpen: Boolean,
    private val curCh: Channel?,
    private val channels: List<Channel>,
    private val curProgs: List<Programme>,
    private val onOptions: (Channel) -> Unit,
    private val groups: List<String>,
    private val rail: List<RailItem>,
    private val leftHeldFromFuture: MutableState<Boolean>,
    private val longPressed: MutableState<Boolean>,
    private val zone: MutableState<Zone>,
    private val sel: Programme?,
    private val onProgramme: (Programme, Channel) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val row: MutableIntState,
    private val col: MutableIntState,
    private val windowStart: MutableLongState,
    private val gi: MutableIntState,
    private val catFocus: MutableIntState,
    private val railFocus: MutableIntState,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    /**
     * Values such as sel and curCh are fixed when the handler is built, so a changed guide state
     * needs a new handler.
     */
    override fun invoke(ke: androidx.compose.ui.input.key.KeyEvent): Boolean =
        handleNative(overlayOpen, curCh, channels, curProgs, onOptions, groups, rail,
            leftHeldFromFuture, longPressed, zone, sel, onProgramme, onPlay, row, col,
            windowStart, gi, catFocus, railFocus, ke.androidKeyEvent)

    /** The same for the android.view.KeyEvent MainActivity hands the guide. */
    operator fun invoke(e: KeyEvent): Boolean =
        handleNative(overlayOpen, curCh, channels, curProgs, onOptions, groups, rail,
            leftHeldFromFuture, longPressed, zone, sel, onProgramme, onPlay, row, col,
            windowStart, gi, catFocus, railFocus, e)
}

/**
 * GuideHome's key rules over explicit guide state: [zone] holds the focused [Zone], [gi] the
 * committed category, [catFocus] and [railFocus] the highlights, [row] and [col] the grid cursor,
 * [longPressed] a long OK whose release does nothing, [leftHeldFromFuture] a LEFT that is scrolling
 * the timeline back. BACK and HOME are left to the host.
 */
internal fun handleNative(
    overlayOpen: Boolean, curCh: Channel?, channels: List<Channel>, curProgs: List<Programme>,
    onOptions: (Channel) -> Unit, groups: List<String>, rail: List<RailItem>,
    leftHeldFromFuture: MutableState<Boolean>, longPressed: MutableState<Boolean>, zone: MutableState<Zone>,
    sel: Programme?, onProgramme: (Programme, Channel) -> Unit, onPlay: (Channel) -> Unit,
    row: MutableIntState, col: MutableIntState, windowStart: MutableLongState, gi: MutableIntState,
    catFocus: MutableIntState, railFocus: MutableIntState, e: KeyEvent,
): Boolean {
    val ok = e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || e.keyCode == KeyEvent.KEYCODE_ENTER
    // The rest of a long OK stays here even once the options it opened are up, so it clicks nothing there.
    if (overlayOpen && !(ok && longPressed.value) || e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_HOME) return false
    fun selectGroup(i: Int) {
        gi.intValue = i; catFocus.intValue = i; row.intValue = 0; col.intValue = 0; zone.value = Zone.GRID
    }
    if (e.action == KeyEvent.ACTION_UP) {
        if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) leftHeldFromFuture.value = false
        // A short OK acts on release: a programme starting over 15 s from now opens onProgramme.
        if (ok && !longPressed.value && zone.value == Zone.GRID && curCh != null) {
            if (sel != null && sel.start > System.currentTimeMillis() + 15_000L) onProgramme(sel, curCh) else onPlay(curCh)
        }
        if (ok) longPressed.value = false
        return true
    }
    if (e.action != KeyEvent.ACTION_DOWN) return false
    when (zone.value) {
        Zone.GRID -> when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (e.repeatCount == 1 || e.isLongPress) { longPressed.value = true; curCh?.let(onOptions) }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_RED -> curCh?.let(onOptions)
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { row.intValue = (row.intValue - 8).coerceAtLeast(0); col.intValue = 0 }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                row.intValue = (row.intValue + 8).coerceAtMost((channels.size - 1).coerceAtLeast(0)); col.intValue = 0
            }
            KeyEvent.KEYCODE_DPAD_UP -> { if (row.intValue > 0) row.intValue--; col.intValue = 0 }
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (row.intValue < channels.size - 1) row.intValue++; col.intValue = 0 }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val nowMs = System.currentTimeMillis()
                // Never scrolls back past the half hour that holds now; a LEFT there goes to the categories.
                val atStart = col.intValue == 0 && windowStart.longValue <= nowMs - nowMs % 1_800_000L
                when {
                    !atStart && col.intValue > 0 -> { leftHeldFromFuture.value = true; col.intValue-- }
                    !atStart -> { leftHeldFromFuture.value = true; windowStart.longValue -= 1_800_000L; col.intValue = 0 }
                    leftHeldFromFuture.value && e.repeatCount > 0 -> {}
                    else -> { leftHeldFromFuture.value = false; zone.value = Zone.CATEGORIES; catFocus.intValue = gi.intValue }
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (col.intValue < curProgs.size - 1) col.intValue++ else windowStart.longValue += 1_800_000L
            else -> return false
        }
        Zone.CATEGORIES -> when (e.keyCode) {
            // Moving the highlight also switches the committed category, so the grid follows.
            KeyEvent.KEYCODE_DPAD_UP -> if (catFocus.intValue > 0) {
                catFocus.intValue--; gi.intValue = catFocus.intValue; row.intValue = 0; col.intValue = 0
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (catFocus.intValue < groups.size - 1) {
                catFocus.intValue++; gi.intValue = catFocus.intValue; row.intValue = 0; col.intValue = 0
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> zone.value = Zone.RAIL
            KeyEvent.KEYCODE_DPAD_RIGHT -> selectGroup(catFocus.intValue)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (e.repeatCount == 0) selectGroup(catFocus.intValue)
            else -> return false
        }
        Zone.RAIL -> when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (railFocus.intValue > 0) railFocus.intValue--
            KeyEvent.KEYCODE_DPAD_DOWN -> if (railFocus.intValue < rail.size - 1) railFocus.intValue++
            KeyEvent.KEYCODE_DPAD_RIGHT -> zone.value = Zone.CATEGORIES
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (e.repeatCount == 0) rail.getOrNull(railFocus.intValue)?.run?.invoke()
            else -> return false
        }
    }
    return true
}
