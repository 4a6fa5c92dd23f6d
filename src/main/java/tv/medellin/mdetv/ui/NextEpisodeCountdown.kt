/*
 * Counts an up-next prompt down once per second and plays at zero; either path ends through
 * finishNextEpisodePrompt, which acts only once.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun runNextEpisodeCountdown(
    left: MutableIntState,
    done: MutableState<Boolean>,
    onPlay: () -> Unit,
    onStay: () -> Unit,
) {
    // A count already at or below zero plays immediately.
    if (left.intValue <= 0) {
        finishNextEpisodePrompt(onPlay, onStay, done, true)
        return
    }
    delay(1000)
    // Stops once done is set elsewhere; from 3, play fires after about three seconds.
    while (!done.value) {
        left.intValue--
        if (left.intValue <= 0) {
            finishNextEpisodePrompt(onPlay, onStay, done, true)
            return
        }
        delay(1000)
    }
}

/** Ends the up-next prompt once: [play] runs [onPlay], else [onStay]; once [done], nothing more happens. */
fun finishNextEpisodePrompt(onPlay: () -> Unit, onStay: () -> Unit, done: MutableState<Boolean>, play: Boolean) {
    if (done.value) return
    done.value = true
    if (play) onPlay() else onStay()
}
