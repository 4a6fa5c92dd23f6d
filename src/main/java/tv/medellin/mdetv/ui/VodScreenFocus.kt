/*
 * Focuses the first poster once the list has items, ignoring focus-request exceptions.
 */
package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

suspend fun focusFirstPoster(
	items: List<Any>,
	firstPoster: FocusRequester,
) {
	if (items.isNotEmpty()) {
		try {
			firstPoster.requestFocus()
		} catch (_: Exception) {}
	}
}
