package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series

// Tunes live playback once the main menu is ready and nothing else holds the stage.
internal fun rootTuneEffect(
    sportsIdle: MutableState<Boolean>,
    screen: MutableState<Screen>,
    vodKey: MutableState<String?>,
    playing: MutableState<Channel?>,
    liveOrigin: MutableState<Screen>,
    vodTitle: MutableState<String?>,
    lastVodUrl: MutableState<String?>,
    showInfo: MutableState<Boolean>,
    phoneFull: MutableState<Boolean>,
    recordingTitle: MutableState<String?>,
    choice: MutableState<RootChoice?>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>,
    lastLive: MutableState<Channel?>,
    playbackOrigin: MutableState<Screen?>,
    landscapeDismissed: MutableState<Boolean>,
    guideOpenCats: MutableState<Boolean>,
    phoneCatName: MutableState<String?>,
    errors: MutableIntState,
    errorEpoch: MutableIntState,
    infoTick: MutableIntState,
    guideEpoch: MutableIntState,
    guideFocusGen: MutableIntState,
    activity: MainActivity,
    isTv: Boolean,
) {
        // Tuning waits until no sports view, multiview, update offer, VOD,
            // gate or maintenance halt is active and the groups are loaded.
            if (!sportsIdle.value && screen.value != Screen.Sports &&
                screen.value != Screen.Multiview &&
                activity.app.updater.offer == null &&
                vodKey.value == null && activity.app.gate == Gate.None &&
                !activity.app.maintHalted && activity.app.groups.isNotEmpty()) {
                // A channel is already playing: re-seat it against the
                // current groups.
                if (playing.value != null) {
                    // A channel that is already playing is re-seated rather than retuned, so the
                    // current stream keeps running while the groups change underneath it.
                    snapPlayingToGroups(playing, liveOrigin, vodKey, vodTitle, lastVodUrl, showInfo, phoneFull,
                        screen, sportsIdle, recordingTitle, choice, nextEpisodes, vodReturn, lastLive, playbackOrigin, landscapeDismissed, guideOpenCats, phoneCatName, errors, errorEpoch, infoTick, guideEpoch, guideFocusGen, activity, isTv)
                    // Returning here stops the remembered or policy channel from replacing what
                    // the user is already watching.
                    return
                }
                // Otherwise tune the remembered channel or the policy default.
                rootTuneRememberedOrPolicy(sportsIdle, screen, vodKey, playing, recordingTitle, choice, vodTitle, nextEpisodes, vodReturn, lastLive, phoneFull, showInfo, playbackOrigin, landscapeDismissed, guideOpenCats, liveOrigin, lastVodUrl, phoneCatName, errors, errorEpoch, infoTick, guideEpoch, guideFocusGen, activity, isTv)
            }
        }
