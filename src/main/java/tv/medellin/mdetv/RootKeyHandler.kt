package tv.medellin.mdetv

import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.androidKeyEvent
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.ui.dialogOpen

/**
 * The hardware-key routing for the root UI. [invoke] is called for every key event and the
 * event is consumed when it returns true.
 *
 * It's a dispatcher: it figures out which key arrived and hands off to the Root helpers
 * ([handleBackOnce], [channelOptions], [zap], the playback helpers) or the player.
 *
 * The params are MutableState holders instead of values so every key reads the *live* state
 * at the moment it arrives rather than a snapshot taken when the handler was built.
 */
internal class RootKeyHandler(
    private val isTv: Boolean,
    private val activity: MainActivity,
    private val lastBackHandledAt: MutableState<Long>,
    private val phoneLandscape: Boolean,
    private val mvKiosk: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val choice: MutableState<RootChoice?>,
    private val lastBackAt: MutableState<Long>,
    private val phoneFull: MutableState<Boolean>,
    private val phoneCtl: MutableState<Boolean>,
    private val landscapeDismissed: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val playbackOrigin: MutableState<Screen?>,
    private val liveOrigin: MutableState<Screen>,
    private val recordingTitle: MutableState<String?>,
    private val playing: MutableState<Channel?>,
    private val errorEpoch: MutableIntState,
    private val sportsIdle: MutableState<Boolean>,
    private val vodKey: MutableState<String?>,
    private val vodTitle: MutableState<String?>,
    private val lastVodUrl: MutableState<String?>,
    private val lastLive: MutableState<Channel?>,
    private val nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    private val vodReturn: MutableState<Screen?>,
    private val errors: MutableIntState,
    private val guideOpenCats: MutableState<Boolean>,
    private val guideFocusGen: MutableIntState,
    private val backHook: MutableState<(() -> Boolean)?>,
    private val nextPrompt: MutableState<Episode?>,
    private val phoneTab: MutableState<Int>,
    private val currentEpisode: MutableState<Episode?>,
    private val vodOrigin: MutableState<Screen>,
    private val previewRect: MutableState<Rect?>,
    private val assignedMv: MutableState<List<Channel?>?>,
    private val infoTick: MutableIntState,
    private val okLong: MutableState<Boolean>,
) : (ComposeKeyEvent) -> Boolean {
    // Order matters: TV back is handled before the support-prompt check, so that prompt never
    // swallows it. On a non-TV device every key is passed on here untouched, back included.
    override fun invoke(event: ComposeKeyEvent): Boolean {
        val e = event.androidKeyEvent

        // Back on TV is always consumed; it only acts when no gate, update offer or pending
        // activation holds the UI.
        if (isTv && e.keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true while blocked keeps the back from propagating past this handler, even
            // though nothing runs.
            if (activity.app.gate != Gate.None || activity.app.updater.offer != null || activity.app.activation != MdetvApp.Activation.ACTIVE) return true
            // Both mouse windows are 500 ms, measured against the activity's last primary and
            // secondary click times.
            val now = System.currentTimeMillis()
            // a back arriving right after a primary mouse click is swallowed
            if (now - activity.tvMousePrimaryAt < 500) return true
            // only the first key-down, so press+release don't both fire. The last argument flags
            // a back that came from a mouse source or right after a secondary mouse click.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                handleBackOnce(
                    lastBackHandledAt, activity, isTv, phoneLandscape,
                    mvKiosk, screen, choice, lastBackAt, phoneFull, phoneCtl,
                    landscapeDismissed, showInfo, playbackOrigin, liveOrigin,
                    recordingTitle, playing, errorEpoch, sportsIdle, vodKey,
                    vodTitle, lastVodUrl, lastLive, nextEpisodes, vodReturn, errors,
                    guideOpenCats, guideFocusGen, backHook, nextPrompt, phoneTab,
                    currentEpisode, vodOrigin,
                    previewRect, assignedMv,
                    e.isFromSource(InputDevice.SOURCE_MOUSE) ||
                        now - activity.tvMouseSecondaryAt < 500,
                )
            }
            // Key-ups and repeats of a TV back are consumed too, so the release of a handled press
            // is never passed on.
            return true
        }
        if (!isTv) return false

        // swallow every key while the support prompt is up or its end is armed
        if (activity.app.supportAsk != null || activity.app.supportEndArmed) {
            // This check comes before the key-down filter, so key-ups are swallowed as well.
            return true
        }

        // the shortcuts below only apply on key-down with nothing (screen, choice or other dialog, gate,
        // update offer, pending activation) in front of the player
        if (e.action != KeyEvent.ACTION_DOWN || screen.value != Screen.None || choice.value != null || dialogOpen() ||
            activity.app.gate != Gate.None || activity.app.updater.offer != null ||
            activity.app.activation != MdetvApp.Activation.ACTIVE
        ) return false

        return when (e.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // The toggle reads isPlaying, not playWhenReady, so any press while the player is
                // not actually playing (paused or buffering) requests play.
                if (activity.player.exo.isPlaying) activity.player.exo.playWhenReady = false
                else activity.player.exo.playWhenReady = true
                true
            }
            // transport seeks work for VOD and for a live stream with timeshift
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
                // With neither VOD nor timeshift, false lets the key pass on unhandled.
                if (vodKey.value != null || activity.player.timeshift.enabled) {
                    activity.player.seekBy(activity.player.seekStepMs())
                    true
                } else false
            }
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                if (vodKey.value != null || activity.player.timeshift.enabled) {
                    // Rewind uses the same step as fast-forward, negated.
                    activity.player.seekBy(-activity.player.seekStepMs())
                    true
                } else false
            }
            // toggle closed captions and show the new state
            KeyEvent.KEYCODE_CAPTIONS -> { activity.app.toast = activity.player.cycleCc(); true }
            // red: options for the playing channel
            KeyEvent.KEYCODE_PROG_RED -> {
                // With nothing playing, red is still consumed and does nothing.
                playing.value?.let { channelOptions(activity, it, playing, recordingTitle, choice) }
                true
            }
            // green: toggle the playing channel as a favorite and rebuild the groups
            KeyEvent.KEYCODE_PROG_GREEN -> {
                playing.value?.let { value ->
                    activity.app.library.toggleFavorite(value.id)
                    val app = activity.app
                    // The groups are rebuilt only after the toggle, so they reflect the new
                    // favorite set. The toast then reads the state after the change.
                    app.groups = app.applyRules(app.rawGroups, app.current)
                    activity.app.toast = if (activity.app.library.isFavorite(value.id)) "Added to favorites"
                    else "Removed from favorites"
                }
                true
            }
            // up/down zap live channels when enabled in settings, otherwise show the info line
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> {
                // The setting must equal the exact string "true"; a missing or other value shows
                // the info line. During VOD, up never zaps; +1 and -1 give the zap direction.
                if (vodKey.value == null && activity.app.settings.raw("up_down") == "true") {
                    zap(playing, sportsIdle, activity, isTv, recordingTitle, choice, vodKey, vodTitle,
                        nextEpisodes, vodReturn, lastLive, screen, errors, errorEpoch, phoneFull,
                        showInfo, playbackOrigin, infoTick, landscapeDismissed, 1)
                } else showInfo.value = true
                true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (vodKey.value == null && activity.app.settings.raw("up_down") == "true") {
                    zap(playing, sportsIdle, activity, isTv, recordingTitle, choice, vodKey, vodTitle,
                        nextEpisodes, vodReturn, lastLive, screen, errors, errorEpoch, phoneFull,
                        showInfo, playbackOrigin, infoTick, landscapeDismissed, -1)
                } else showInfo.value = true
                true
            }
            // When the info line is up outside VOD, false passes the key on instead of opening a
            // list.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // VOD seeks back; otherwise opens the live list unless the info line is up
                if (vodKey.value != null) { activity.player.exo.seekBack(); true }
                else if (!showInfo.value) { screen.value = Screen.Live; true }
                else false
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // VOD seeks forward; otherwise opens the recently-watched list unless the info line is up
                if (vodKey.value != null) { activity.player.exo.seekForward(); true }
                else if (!showInfo.value) { screen.value = Screen.Recent; true }
                else false
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                // leaving a recording for the guide stops it and resumes the last live channel
                if (vodKey.value?.startsWith("rec:") == true) {
                    rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
                    rootResumeLastLiveInPlace(activity, isTv, lastLive, sportsIdle, vodKey, vodTitle, nextEpisodes,
                        vodReturn, playing, errors, errorEpoch, phoneFull)
                }
                guideOpenCats.value = false
                // The guide always opens with categories closed, and guideFocusGen takes a new
                // value on every open.
                guideFocusGen.intValue += 1
                screen.value = Screen.Guide
                true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // a long press opens the channel options; a short one shows the info line
                if (e.repeatCount != 1 && !e.isLongPress) {
                    if (e.repeatCount == 0) {
                        // A short OK while the info line is already up is passed on. Each time the
                        // line is shown, infoTick is bumped.
                        if (showInfo.value) false
                        else { showInfo.value = true; infoTick.intValue++; true }
                    } else true
                } else {
                    // The long-press flag is set even when nothing is playing and no options open.
                    okLong.value = true
                    playing.value?.let { channelOptions(activity, it, playing, recordingTitle, choice) }
                    true
                }
            }

            else -> false
        }
    }

    /**
     * The root's look at a key before the focused control (the info line's chips take focus as it
     * shows): a held OK belongs to the root, whose long press opens the options, and once [okLong]
     * is set the rest of that press is swallowed, so its repeats and release click nothing.
     */
    fun preview(event: ComposeKeyEvent): Boolean {
        val e = event.androidKeyEvent
        if (!isTv || e.keyCode != KeyEvent.KEYCODE_DPAD_CENTER && e.keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (okLong.value) { if (e.action == KeyEvent.ACTION_UP) okLong.value = false; return true }
        return e.repeatCount > 0 && invoke(event)
    }
}
