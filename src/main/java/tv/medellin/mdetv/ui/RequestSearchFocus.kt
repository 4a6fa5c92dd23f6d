/*
 * Asks the field for focus and ignores any exception the request throws.
 */
package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

suspend fun requestSearchFocus(field: FocusRequester) {
    try {
        field.requestFocus()
    } catch (_: Exception) {
    }
}
