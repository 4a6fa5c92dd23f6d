package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.data.Channel

/** Stops the attached playback and halts the player when Multiview is shown. */
fun rootStopPlayerOnMultiview(
    activity: MainActivity,
    screen: Screen,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
) {
    if (screen != Screen.Multiview) return
    // Attached playback stops before the player halts; any other screen leaves playback running.
    rootStopAttached(activity, playing, recordingTitle)
    activity.player.halt()
}
