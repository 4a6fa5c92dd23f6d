package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

/** Jump focus to the first control on the live panel */
internal fun FocusLivePanelFirst(first: FocusRequester) {
	try {
		// Throws if the requester isn't attached yet; ignored, so focus stays put.
		first.requestFocus()
	} catch (e: Exception) {
	}
}
