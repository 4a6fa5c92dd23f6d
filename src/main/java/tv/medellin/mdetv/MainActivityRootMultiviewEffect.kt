/*
 * Ends a pending multiview session once the app records an end time that is nonzero and not
 * earlier than the pending start. On the multiview screen it drops the tile assignment and kiosk
 * flag, then resumes the last live channel in place and restores the landing UI in that order. On
 * any other screen, only the assignment and kiosk flag are cleared.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Channel
import androidx.compose.runtime.MutableState

internal suspend fun mainActivityRootMultiviewEffect(
    activity: MainActivity,
    isTv: Boolean,
    screen: MutableState<Screen>,
    assignedMv: MutableState<List<Channel?>?>,
    mvKiosk: MutableState<Boolean>,
    mvAudio: androidx.compose.runtime.MutableIntState,
    choice: MutableState<RootChoice?>,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
    showInfo: MutableState<Boolean>,
    lastLive: MutableState<Channel?>,
    sportsIdle: MutableState<Boolean>,
    vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>,
    errors: androidx.compose.runtime.MutableIntState,
    errorEpoch: androidx.compose.runtime.MutableIntState,
    phoneFull: MutableState<Boolean>,
    guideOpenCats: MutableState<Boolean>,
    guideEpoch: androidx.compose.runtime.MutableIntState,
    guideFocusGen: androidx.compose.runtime.MutableIntState
) {
    val endAt = activity.app.pendingMultiviewEndAt
    // Both tests must hold. With pendingMultiviewAt=100 and endAt=250 the session ends, but with
    // pendingMultiviewAt=300 and endAt=250 it does not, and an endAt of 0 never does.
    if (endAt != 0L && activity.app.pendingMultiviewAt <= activity.app.pendingMultiviewEndAt) {
        if (screen.value == Screen.Multiview) {
            assignedMv.value = null
            mvKiosk.value = false
            rootResumeLastLiveInPlace(
                activity,
                isTv,
                lastLive,
                sportsIdle,
                vodKey,
                vodTitle,
                nextEpisodes,
                vodReturn,
                playing,
                errors,
                errorEpoch,
                phoneFull,
            )
            // Runs after the live resume, so the guide state it bumps is set with the resumed
            // channel already in place.
            rootLandResumeUi(isTv, screen, showInfo, phoneFull, guideOpenCats, guideEpoch, guideFocusGen)
        } else {
            // Off the multiview screen, playback and the current screen are left as they are.
            assignedMv.value = null
            mvKiosk.value = false
        }
    }
}
