package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

/** Clears the landscape-dismissed flag once the screen is no longer landscape. */
internal fun landscapeDismissEffect(landscape: Boolean, landscapeDismissed: MutableState<Boolean>) {
    // This only ever clears the flag, so a dismissal lasts until the screen leaves landscape.
    if (!landscape) landscapeDismissed.value = false
}
