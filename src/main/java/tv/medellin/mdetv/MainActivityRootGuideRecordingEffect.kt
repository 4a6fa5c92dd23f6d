/*
 * Leaves recording playback once the guide is showing: if the VOD key marks a recording, file
 * playback is stopped and the last live channel is resumed in place. Separately, on every call,
 * the preview rectangle is cleared whenever the current screen has no mini chrome.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Channel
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
    sportsIdle: MutableState<Boolean>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>,
    errors: androidx.compose.runtime.MutableIntState,
    errorEpoch: androidx.compose.runtime.MutableIntState,
    phoneFull: MutableState<Boolean>,
    previewRect: MutableState<androidx.compose.ui.geometry.Rect?>
) {
    // Only a vodKey beginning with "rec:" triggers this. Other VOD keys, or a null key, leave
    // playback untouched on the guide.
    if (screen.value == Screen.Guide &&
        vodKey.value?.startsWith("rec:") == true
    ) {
        rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
        // Runs after the file stop, so the resume acts on the vodKey and playing state the stop
        // has just reset.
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
    // This runs outside the recording branch, so any screen for which rootMiniChrome is false
    // drops the stored preview rect.
    if (!rootMiniChrome(screen.value)) previewRect.value = null
}
