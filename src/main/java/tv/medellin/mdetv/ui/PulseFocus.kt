package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Focus pulse: unless an overlay is open, re-request focus 16 times, each time after the
 * next frame, with 80 ms between attempts.
 */
internal suspend fun pulseFocus(overlayOpen: Boolean, focus: FocusRequester) {
    if (overlayOpen) return
    repeat(16) {
        awaitFrame()
        // The target may not be focusable yet; ignore and retry on the next pass.
        try { focus.requestFocus() } catch (e: Exception) {}
        delay(80)
    }
}

/** Suspend until the next frame is produced. */
private suspend fun awaitFrame() =
    androidx.compose.runtime.withFrameNanos {}
