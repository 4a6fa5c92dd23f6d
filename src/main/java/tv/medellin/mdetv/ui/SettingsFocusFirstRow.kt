package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

// The requester may not be attached yet; a failed request is ignored.
private suspend fun settingsFocusFirstRow(first: FocusRequester) {
    try {
        // A requester with no attached target throws IllegalStateException.
        first.requestFocus()
    } catch (e: Exception) {
    }
}
