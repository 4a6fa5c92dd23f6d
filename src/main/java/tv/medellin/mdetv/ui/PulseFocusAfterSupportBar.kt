package tv.medellin.mdetv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.control.SupportControl

/**
 * Clear the support pick-deny flag, then, while there is an ask or the bar is armed, request
 * focus on [focus] 20 times, each after a frame and followed by a 50 ms pause.
 */
private suspend fun pulseFocusAfterSupportBar(app: MdetvApp, support: SupportControl.Ask?, active: Boolean, focus: FocusRequester) {
    // The flag is cleared even when there is nothing to focus.
    app.setSupportPickDeny(false)
    if (support == null && !active) return
    // Twenty rounds of one frame plus 50 ms take at least one second, reasserting focus while the
    // bar settles.
    repeat(20) {
        // Wait for one frame so the bar is laid out before focus is requested.
        withFrameNanos { }
        try { focus.requestFocus() } catch (_: Exception) { }
        delay(50)
    }
}
