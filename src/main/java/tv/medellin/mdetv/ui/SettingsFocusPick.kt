package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

// The requester may not be attached yet; a failed request is ignored.
private suspend fun settingsFocusPick(pickFocus: FocusRequester) {
    try {
        // Requesting focus on an unattached requester throws, so the call is guarded.
        pickFocus.requestFocus()
    } catch (e: Exception) {
    }
}
