package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

/** Focus the first control on the info bar */
private fun FocusInfoBarCtrl(firstCtrl: FocusRequester) {
	// requestFocus throws when the requester isn't attached to a node yet; that failure is
	// ignored.
	try {
		firstCtrl.requestFocus()
	} catch (e: Exception) {
	}
}
