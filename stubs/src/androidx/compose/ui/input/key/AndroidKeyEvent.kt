// Stand-in for Compose Android's link between its KeyEvent and android.view.KeyEvent (on a device
// KeyEvent.nativeKeyEvent is the android.view.KeyEvent; in Compose's JVM build it is an internal record):
// toComposeKeyEvent builds the Compose event the setContent stand-in sends to its scene, carrying the
// android.view.KeyEvent, and androidKeyEvent reads it back.
package androidx.compose.ui.input.key

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.awtEventOrNull
import android.view.KeyEvent as AndroidKeyEvent

// The native event of a Compose KeyEvent made here: an AWT key event (Compose's JVM build reads those) holding the
// android.view.KeyEvent. A printable key-down is an AWT KEY_TYPED event, the form Compose's JVM text fields take
// typed text from.
private class RemoteKey(val event: AndroidKeyEvent, id: Int, char: Char) : java.awt.event.KeyEvent(
    RemoteKeySource, id, event.eventTime, 0, VK_UNDEFINED, char,
)

private object RemoteKeySource : java.awt.Component()

@OptIn(InternalComposeUiApi::class)
fun AndroidKeyEvent.toComposeKeyEvent(): KeyEvent {
    val char = unicodeChar
    val typed = action == AndroidKeyEvent.ACTION_DOWN && char != 0 && !Character.isISOControl(char)
    return KeyEvent(
        key = composeKey(keyCode),
        type = when (action) {
            AndroidKeyEvent.ACTION_DOWN -> KeyEventType.KeyDown
            AndroidKeyEvent.ACTION_UP -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown
        },
        codePoint = char,
        isCtrlPressed = isCtrlPressed,
        isMetaPressed = isMetaPressed,
        isAltPressed = isAltPressed,
        isShiftPressed = isShiftPressed,
        nativeEvent = when {
            typed -> RemoteKey(this, java.awt.event.KeyEvent.KEY_TYPED, char.toChar())
            action == AndroidKeyEvent.ACTION_UP -> RemoteKey(this, java.awt.event.KeyEvent.KEY_RELEASED, java.awt.event.KeyEvent.CHAR_UNDEFINED)
            else -> RemoteKey(this, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.CHAR_UNDEFINED)
        },
    )
}

/** The android.view.KeyEvent a remote-control key press arrived as. */
val KeyEvent.androidKeyEvent: AndroidKeyEvent
    get() = (awtEventOrNull as RemoteKey).event

// The Key Compose's JVM build uses for focus navigation and text input. Other keys keep their Android keycode, at
// AWT's "unknown" key location so that none of them equals a keyboard key of the JVM build.
private fun composeKey(keyCode: Int): Key = when (keyCode) {
    AndroidKeyEvent.KEYCODE_DPAD_UP -> Key.DirectionUp
    AndroidKeyEvent.KEYCODE_DPAD_DOWN -> Key.DirectionDown
    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> Key.DirectionLeft
    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> Key.DirectionRight
    AndroidKeyEvent.KEYCODE_DPAD_CENTER -> Key.DirectionCenter
    AndroidKeyEvent.KEYCODE_ENTER -> Key.Enter
    AndroidKeyEvent.KEYCODE_BACK -> Key.Back
    AndroidKeyEvent.KEYCODE_DEL -> Key.Backspace
    // On the JVM the digit and letter keys are the AWT key codes, which are their ASCII capitals.
    in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9 -> Key('0'.code + keyCode - AndroidKeyEvent.KEYCODE_0)
    in AndroidKeyEvent.KEYCODE_A..AndroidKeyEvent.KEYCODE_Z -> Key('A'.code + keyCode - AndroidKeyEvent.KEYCODE_A)
    else -> Key(keyCode, java.awt.event.KeyEvent.KEY_LOCATION_UNKNOWN)
}
