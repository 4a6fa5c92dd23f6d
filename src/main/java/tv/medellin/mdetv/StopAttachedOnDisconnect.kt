/*
 * Calls rootStopAttached with the player and recording title state when usbConnected is false, and
 * does nothing otherwise.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

import tv.medellin.mdetv.data.Channel

/** USB disconnected: stop any attached recording. */
internal fun stopAttachedOnDisconnect(
    usbConnected: Boolean,
    activity: MainActivity,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
) {
    if (!usbConnected) rootStopAttached(activity, playing, recordingTitle)
}
