package tv.medellin.mdetv.ui

import androidx.compose.ui.focus.FocusRequester

/** Reassert focus, ignoring any exception the request throws. */
private fun focusPromptQuietly(fr: FocusRequester) { try { fr.requestFocus() } catch (e: Exception) { } }
