package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** If no option list is open and there is a place to return to, focus the back control. */
private fun focusBackIfIdle(
    backFocus: FocusRequester,
    picking: MutableState<CatItem?>,
    returnTo: MutableState<String?>,
) {
    // Back focus is skipped while an option list is open, so the list keeps focus.
    if (picking.value == null && returnTo.value != null) {
        try { backFocus.requestFocus() } catch (_: Exception) {}
    }
}
