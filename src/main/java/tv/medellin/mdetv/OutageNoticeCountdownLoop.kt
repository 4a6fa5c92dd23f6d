package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Countdown + auto re-check loop while the outage notice is visible. */
suspend fun outageNoticeCountdownLoop(activity: MainActivity, countdown: MutableIntState) {
    countdown.intValue = 5
    delay(1_000L)
    while (true) {
        countdown.intValue = countdown.intValue - 1
        // Counts 5, 4, 3, 2, 1 a second apart, so the recheck fires about every five seconds while
        // the outage lasts.
        if (countdown.intValue <= 0) {
            if (activity.app.recheckOutage()) break
            // Still down: restart the countdown
            countdown.intValue = 5
        }
        delay(1_000L)
    }
    activity.app.setToast("Connection restored")
}
