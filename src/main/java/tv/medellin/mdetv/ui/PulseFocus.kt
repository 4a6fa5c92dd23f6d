package tv.medellin.mdetv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import tv.medellin.mdetv.MdetvApp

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

/**
 * The support bar takes the keys while an ask is up or End is armed, as does a dialog opened over this one while it is
 * [covered]; once they let go, [focus] takes them back by a [pulseFocus]. Nothing pulses when the screen or dialog
 * first shows.
 */
@Composable
internal fun RefocusAfterSupportBar(focus: FocusRequester, covered: Boolean = false) {
    val overlayOpen = supportBarUp() || covered
    val wasOpen = remember { mutableStateOf(false) }
    LaunchedEffect(overlayOpen) { if (overlayOpen) wasOpen.value = true else if (wasOpen.value) pulseFocus(overlayOpen, focus) }
}

/** Whether the support bar has the keys: an ask is up or End is armed. */
internal fun supportBarUp() = MdetvApp.instance.let { it.supportAsk != null || it.supportEndArmed }

/** Suspend until the next frame is produced. */
private suspend fun awaitFrame() =
    androidx.compose.runtime.withFrameNanos {}
