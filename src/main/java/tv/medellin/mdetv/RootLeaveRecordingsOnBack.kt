/*
 * Exits the recordings screen once the USB drive is reported disconnected by handing the root's
 * shared UI state holders to MainActivity.leaveRecordings. When a drive is connected, or any other
 * screen is shown, nothing changes.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.Episode
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import tv.medellin.mdetv.data.Channel

/** Leaves the recordings screen when the USB drive is no longer connected. */
fun rootLeaveRecordingsOnBack(
    usbConnected: Boolean,
    screen: MutableState<Screen>,
    isTv: Boolean,
    lastBackAt: MutableState<Long>,
    vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>,
    lastVodUrl: MutableState<String?>,
    playing: MutableState<Channel?>,
    showInfo: MutableState<Boolean>,
    lastLive: MutableState<Channel?>,
    sportsIdle: MutableState<Boolean>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>,
    errors: MutableIntState,
    errorEpoch: MutableIntState,
    phoneFull: MutableState<Boolean>,
    guideOpenCats: MutableState<Boolean>,
    guideFocusGen: MutableIntState,
    previewRect: MutableState<Rect?>,
    activity: MainActivity,
) {
    // Both conditions must hold. For example, usbConnected=false while the guide is shown, or
    // usbConnected=true on Recordings, leaves every state untouched.
    if (!usbConnected && screen.value == Screen.Recordings) {
        // The argument order differs from this function's parameter order (screen comes after
        // guideOpenCats, isTv comes last), so any edit must follow leaveRecordings' own signature.
        MainActivity.leaveRecordings(lastBackAt, vodKey, vodTitle, lastVodUrl, playing, showInfo, lastLive, sportsIdle, nextEpisodes, vodReturn, phoneFull, guideOpenCats, screen, previewRect, errors, errorEpoch, guideFocusGen, activity, isTv)
    }
}
