package tv.medellin.mdetv.ui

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
    private val rail: List<String>,
    private val leftHeldFromFuture: androidx.compose.runtime.MutableState<Boolean>,
    private val longPressed: androidx.compose.runtime.MutableState<Boolean>,
    private val zone: androidx.compose.runtime.MutableState<Int>,
    private val sel: Programme?,
    private val onProgramme: (Programme, Channel) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val row: androidx.compose.runtime.MutableIntState,
    private val col: androidx.compose.runtime.MutableIntState,
    private val windowStart: androidx.compose.runtime.MutableLongState,
    private val gi: androidx.compose.runtime.MutableIntState,
    private val catFocus: androidx.compose.runtime.MutableIntState,
    private val railFocus: androidx.compose.runtime.MutableIntState,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    /**
     * Values such as sel and curCh are fixed when the handler is built, so a changed guide state
     * needs a new handler.
     */
    override fun invoke(ke: androidx.compose.ui.input.key.KeyEvent): Boolean =
        handleNative(overlayOpen, curCh, channels, curProgs, onOptions, groups, rail,
            leftHeldFromFuture, longPressed, zone, sel, onProgramme, onPlay, row, col,
            windowStart, gi, catFocus, railFocus, ke.nativeKeyEvent)
}
