/*
 * Requests focus on playFocus, swallowing any exception the request throws.
 */
package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

fun requestPlayFocus(playFocus: FocusRequester) {
    try {
        playFocus.requestFocus()
    } catch (_: Exception) {
    }
}
