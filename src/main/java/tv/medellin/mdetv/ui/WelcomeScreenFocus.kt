/*
 * Focuses the code field only while activation still needs a code, swallowing focus-request
 * exceptions.
 */
package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester
import tv.medellin.mdetv.MdetvApp

suspend fun focusFieldIfNeedsCode(
	app: MdetvApp,
	field: FocusRequester,
) {
	if (app.activation == MdetvApp.Activation.NEEDS_CODE) {
		try {
			field.requestFocus()
		} catch (_: Exception) {}
	}
}
