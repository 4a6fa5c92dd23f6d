package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

/** Focus the first control, ignoring any exception the request throws. */
private fun focusFirstQuietly(first: FocusRequester) {
    // A focus request that throws is dropped, and the caller carries on.
    try { first.requestFocus() } catch (_: Exception) { }
}
