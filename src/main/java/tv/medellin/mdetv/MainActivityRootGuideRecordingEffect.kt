package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

internal suspend fun mainActivityRootGuideRecordingEffect(
    activity: MainActivity,
    isTv: Boolean,
    screen: MutableState<Screen>,
    vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>,
    lastVodUrl: MutableState<String?>,
    playing: MutableState<Channel?>,
    showInfo: MutableState<Boolean>,
    lastLive: MutableState<Channel?>,
    sportsIdle: MutableState<Channel?>,
    nextEpisodes: MutableState<List<Episode>>,
    vodReturn: MutableState<Screen?>,
    errors: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    errorEpoch: androidx.compose.runtime.ParcelableSnapshotMutableIntState,
    phoneFull: MutableState<Boolean>,
    previewRect: MutableState<android.graphics.Rect?>
) {
    // A "rec:" key means a recording file is playing. Once the Guide is showing, that playback is
    // stopped and the last live channel resumes in place.
    if (screen.value == Screen.Guide &&
        vodKey.value?.startsWith("rec:") == true
    ) {
        rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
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
    }
    // The preview rectangle is kept only while rootMiniChrome accepts the current screen, so it
    // never outlives that screen.
    if (!rootMiniChrome(screen.value)) previewRect.value = null
}
