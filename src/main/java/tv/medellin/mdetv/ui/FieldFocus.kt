/*
 * Requests focus on the field and quietly returns if the request throws.
 */
package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

fun requestFieldFocus(field: FocusRequester) {
    try {
        field.requestFocus()
    } catch (e: Exception) {
        return
    }
}
