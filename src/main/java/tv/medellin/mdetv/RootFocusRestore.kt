/*
 * Routes focus after state changes: it does nothing while a support prompt is pending or armed,
 * focuses the root when nothing is open, and otherwise bumps the guide focus counter.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Return focus to the root when nothing is open; otherwise bump the guide focus generation. */
internal fun restoreRootFocus(
    activity: MainActivity,
    rootFocus: FocusRequester,
    screen: MutableState<Screen>,
    choice: MutableState<RootChoice?>,
    showInfo: MutableState<Boolean>,
    guideFocusGen: MutableIntState,
) {
    if (activity.app.supportAsk != null || activity.app.supportEndArmed) return
    if (screen.value == Screen.None && choice.value == null && !showInfo.value) {
        // Any exception from requesting focus is ignored.
        try {
            rootFocus.requestFocus()
        } catch (_: Exception) { }
        return
    }
    if (activity.app.supportAsk == null) guideFocusGen.intValue = guideFocusGen.intValue + 1
}
