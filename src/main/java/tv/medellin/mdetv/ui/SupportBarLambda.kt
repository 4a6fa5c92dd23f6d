package tv.medellin.mdetv.ui

import android.view.KeyEvent
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.control.SupportControl
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.androidKeyEvent

/** Hands keys on the support bar to [SupportControl]. */
internal fun supportBarKey(app: MdetvApp, ev: ComposeKeyEvent) =
    SupportControl.onBarKey(app, ev.androidKeyEvent)

/** Runs [onOpen] on a D-pad centre or Enter key-down and consumes it; other keys pass through. */
private fun openOnSelect(ev: ComposeKeyEvent, onOpen: () -> Unit): Boolean {
    val nativeEvent = ev.androidKeyEvent
    // Only key-down acts, so key-up passes through and one press opens once.
    if (nativeEvent.action != KeyEvent.ACTION_DOWN) return false
    val keyCode = nativeEvent.keyCode
    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
    onOpen()
    // Returning true consumes the select key so other handlers do not also act on it.
    return true
}
