package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

// The requester may not be attached yet; a failed request is ignored.
private suspend fun settingsFocusFirst(first: FocusRequester) {
    try {
        // Throws if this requester is not yet attached to a node.
        first.requestFocus()
    } catch (e: Exception) {
    }
}
