/*
 * Reacts to a staff restart request whenever the app holds a nonzero staffRestartAt. It logs the
 * request first, then resets multiview and choice state, stops attached playback, and halts the
 * player. Only after that does it report that nothing is playing and set the screen to None.
 */
package tv.medellin.mdetv

import android.util.Log
import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.data.Channel

internal suspend fun mainActivityRootStaffRestartEffect(
    activity: MainActivity,
    screen: MutableState<Screen>,
    assignedMv: MutableState<List<Channel?>?>,
    mvKiosk: MutableState<Boolean>,
    mvAudio: androidx.compose.runtime.MutableIntState,
    choice: MutableState<RootChoice?>,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
    showInfo: MutableState<Boolean>
) {
    // Staff requested a restart: clear the multiview and choice overlays,
    // stop playback and leave every screen.
    if (activity.app.staffRestartAt != 0L) {
        // Logs the timestamp, current screen and kiosk flag before anything is cleared, so the
        // entry shows the state the request interrupted.
        Log.i(
            "MDETV",
            "staffRestartAt=${activity.app.staffRestartAt} screen=${screen.value} kiosk=${activity.app.kioskActive}"
        )
        assignedMv.value = null; mvKiosk.value = false; mvAudio.intValue = -1
        choice.value = null
        // Halt playback immediately.
        rootStopAttached(activity, playing, recordingTitle)
        // The local playing value is nulled before reportPlaying(null), so both views agree that
        // no channel is active.
        activity.player.halt(); playing.value = null; showInfo.value = false; activity.app.reportPlaying(null)
        screen.value = Screen.None
    }
}
