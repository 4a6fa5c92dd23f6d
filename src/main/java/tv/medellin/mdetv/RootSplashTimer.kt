package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the splash after two seconds and marks it as done. */
suspend fun rootSplashTimer(activity: MainActivity, splash: MutableState<Boolean>) {
    // If the splash is already hidden, this returns at once and leaves splashDone untouched.
    if (!splash.value) return
    delay(2_000)
    splash.value = false
    activity.splashDone = true
}
