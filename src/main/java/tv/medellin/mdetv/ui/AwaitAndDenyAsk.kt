package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.control.SupportControl

/**
 * Count [left] down once per second while [ask] is still the pending support ask; if it is
 * still pending when the countdown ends, deny it.
 */
private suspend fun awaitAndDenyAsk(
    ask: SupportControl.Ask?, app: MdetvApp,
    left: MutableIntState,
) {
    // With no ask, left is untouched and nothing is denied.
    if (ask == null) return
    // The loop stops early once the pending ask changes or clears, so that ask is not denied.
    while (left.intValue > 0 && app.supportAsk?.id == ask.id) { delay(1000); left.intValue-- }
    // Countdown over with the ask still pending: deny it.
    if (ask != null && app.supportAsk?.id == ask.id) SupportControl.deny(app, ask, true)
}
