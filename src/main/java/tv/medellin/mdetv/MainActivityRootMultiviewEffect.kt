package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

internal suspend fun mainActivityRootMultiviewEffect(
    activity: MainActivity,
    isTv: Boolean,
    screen: MutableState<Screen>,
    assignedMv: MutableState<MultiviewSlot?>,
    mvKiosk: MutableState<Boolean>,
    mvAudio: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    choice: MutableState<Channel?>,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
    showInfo: MutableState<Boolean>,
    lastLive: MutableState<Channel?>,
    sportsIdle: MutableState<Channel?>,
    vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>,
    nextEpisodes: MutableState<List<Episode>>,
    vodReturn: MutableState<Screen?>,
    errors: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    errorEpoch: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    phoneFull: MutableState<Boolean>,
    guideOpenCats: MutableState<Set<String>?>,
    guideEpoch: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    guideFocusGen: androidx.compose.runtime.ParcelableSnapshotMutableIntState
) {
    val endAt = activity.app.pendingMultiviewEndAt
    // Zero means no multiview end is pending. The end only counts when it is not earlier than
    // pendingMultiviewAt, so an older end cannot cancel a newer start.
    if (endAt != 0L && activity.app.pendingMultiviewAt <= activity.app.pendingMultiviewEndAt) {
        // On the multiview screen, clearing the slot would leave nothing playing. So the last live
        // channel resumes and the landing UI is restored.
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
            rootLandResumeUi(isTv, screen, showInfo, phoneFull, guideOpenCats, guideEpoch, guideFocusGen)
        } else {
            // On any other screen, only the slot assignment and kiosk flag are dropped, and
            // playback is left alone.
            assignedMv.value = null
            mvKiosk.value = false
        }
    }
}
