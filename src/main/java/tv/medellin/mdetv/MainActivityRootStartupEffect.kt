/*
 * Carries out the startup steps in a fixed order. A one-shot flag can open settings, and an update
 * check gets at most four seconds. The updater's latest release is then published. Tuning goes to
 * rootTuneRememberedOrPolicy only when playlists exist and the gate is Gate.None; otherwise
 * startup stops after the update step.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun mainActivityRootStartupEffect(
    activity: MainActivity,
    isTv: Boolean,
    screen: MutableState<Screen>,
    sportsIdle: MutableState<Boolean>,
    vodKey: MutableState<String?>,
    playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>,
    choice: MutableState<RootChoice?>,
    vodTitle: MutableState<String?>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>,
    lastLive: MutableState<Channel?>,
    errors: androidx.compose.runtime.MutableIntState,
    errorEpoch: androidx.compose.runtime.MutableIntState,
    phoneFull: MutableState<Boolean>,
    showInfo: MutableState<Boolean>,
    playbackOrigin: MutableState<Screen?>,
    infoTick: androidx.compose.runtime.MutableIntState,
    landscapeDismissed: MutableState<Boolean>,
    guideOpenCats: MutableState<Boolean>,
    guideEpoch: androidx.compose.runtime.MutableIntState,
    guideFocusGen: androidx.compose.runtime.MutableIntState,
    liveOrigin: MutableState<Screen>,
    lastVodUrl: MutableState<String?>,
    phoneCatName: MutableState<String?>
) {
    // The flag is stored as the text "true" and reset to "false" before switching, so settings
    // reopen for a single start only.
    if (activity.app.settings.raw("mdetv_reopen_settings") == "true") {
        activity.app.settings.setRaw("mdetv_reopen_settings", "false")
        screen.value = Screen.Settings
    }
    // Check for an update, giving up after four seconds, then publish
    // whatever release the updater knows about.
    withTimeoutOrNull(4000) { mainActivityRootUpdateCheck(activity) }
    // This also runs after a timeout, in which case it publishes whatever latest held before the
    // check.
    activity.app.updater.available.value = activity.app.updater.latest
    // Both returns skip tuning but keep the settings screen chosen above.
    if (activity.app.playlists.isEmpty()) return
    if (activity.app.gate != Gate.None) return

    // The helper takes activity and isTv last, unlike this function's own parameter order.
    rootTuneRememberedOrPolicy(
        sportsIdle,
        screen,
        vodKey,
        playing,
        recordingTitle,
        choice,
        vodTitle,
        nextEpisodes,
        vodReturn,
        lastLive,
        phoneFull,
        showInfo,
        playbackOrigin,
        landscapeDismissed,
        guideOpenCats,
        liveOrigin,
        lastVodUrl,
        phoneCatName,
        errors,
        errorEpoch,
        infoTick,
        guideEpoch,
        guideFocusGen,
        activity,
        isTv,
    )
}
