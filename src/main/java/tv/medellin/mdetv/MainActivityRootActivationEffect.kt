/*
 * Halts playback when the app's activation state is anything but ACTIVE, first detaching attached
 * playback through rootStopAttached and then calling the player's halt.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Channel

class MainActivityRootActivationEffect(
    private val a: MainActivity,
    private val playing: androidx.compose.runtime.MutableState<Channel?>,
    private val recordingTitle: androidx.compose.runtime.MutableState<String?>,
) {
    operator fun invoke() {
        // Stop attached playback whenever the app is not active.
        if (a.app.activation != MdetvApp.Activation.ACTIVE) {
            rootStopAttached(a, playing, recordingTitle)
            a.player.halt()
        }
    }
}
