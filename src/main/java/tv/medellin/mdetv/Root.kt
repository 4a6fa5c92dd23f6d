package tv.medellin.mdetv

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.medellin.mdetv.control.playingLabel
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.ui.PhoneBack
import tv.medellin.mdetv.ui.PhoneTab
import tv.medellin.mdetv.ui.PhoneBackAction
import tv.medellin.mdetv.ui.PhoneBackTab

// The operations the Root screen and its effects share: live playback, VOD stop and resume, back,
// zapping and the channel options.

/** The dialog the root shows: title, subtitle and the options as (label, action) pairs. */
typealias RootChoice = Triple<String, String, List<Pair<String, () -> Unit>>>

/** Plays a live stream, resuming a timeshift ring at [resumeMs] when it has one. */
fun rootPlayLive(activity: MainActivity, url: String, ua: String?, resumeMs: Long = 0L) {
    activity.player.play(url, ua, resumeMs, live = true)
}

/** Tunes [ch]: it becomes the playing and last live channel, is remembered and reported. */
internal fun rootStartLive(activity: MainActivity, ch: Channel, playing: MutableState<Channel?>, lastLive: MutableState<Channel?>, showInfo: MutableState<Boolean>) {
    val app = activity.app
    playing.value = ch
    lastLive.value = ch
    showInfo.value = true
    app.settings.setRaw("mdetv_last_channel", ch.id)
    app.library.addRecent(ch.id)
    app.reportPlaying(playingLabel(ch.name, ch.tvgName).ifEmpty { null })
    rootPlayLive(activity, ch.streamUrl, ch.userAgent ?: app.current?.userAgent)
    Log.i("MDETV", "tune ${ch.id} ${ch.name}")
}

/** The recording attached to the playing channel stops with it; the REC title goes. */
fun rootStopAttached(activity: MainActivity, playing: MutableState<Channel?>, recordingTitle: MutableState<String?>) {
    val id = playing.value?.id
    val jobs = activity.app.recordingJobs
    activity.app.scope.launch(Dispatchers.IO) {
        jobs.list().filter { it.status == "recording" && it.channelId == id }.forEach { jobs.stop(it.id) }
    }
    recordingTitle.value = null
}

/**
 * Plays the remembered channel of the current playlist, or the one the on_playlist policy names, as
 * a tune to live (no VOD left attached): full screen when play_last_fullscreen is on, else on the
 * TV's home section.
 */
@Suppress("UNUSED_PARAMETER")
fun rootTuneRememberedOrPolicy(
    sportsIdle: MutableState<Boolean>, screen: MutableState<Screen>, vodKey: MutableState<String?>,
    playing: MutableState<Channel?>, recordingTitle: MutableState<String?>, choice: MutableState<RootChoice?>,
    vodTitle: MutableState<String?>, nextEpisodes: MutableState<Pair<Series, List<Episode>>?>, vodReturn: MutableState<Screen?>,
    lastLive: MutableState<Channel?>, phoneFull: MutableState<Boolean>, showInfo: MutableState<Boolean>,
    playbackOrigin: MutableState<Screen?>, landscapeDismissed: MutableState<Boolean>, guideOpenCats: MutableState<Boolean>,
    liveOrigin: MutableState<Screen>, lastVodUrl: MutableState<String?>, phoneCatName: MutableState<String?>,
    errors: MutableIntState, errorEpoch: MutableIntState, infoTick: MutableIntState, guideEpoch: MutableIntState,
    guideFocusGen: MutableIntState, activity: MainActivity, isTv: Boolean,
) {
    val app = activity.app
    val channels = app.liveChannels()
    if (channels.isEmpty()) return
    val remembered = app.settings.raw("mdetv_last_channel").let { id -> channels.firstOrNull { it.id == id } }
    val ch = when (app.settings.raw("on_playlist")) {
        "play_last" -> remembered ?: channels.first()
        "play_first" -> channels.first()
        else -> null
    } ?: return
    errors.intValue = 0
    errorEpoch.intValue++
    infoTick.intValue++
    vodKey.value = null
    vodTitle.value = null
    lastVodUrl.value = null
    nextEpisodes.value = null
    vodReturn.value = null
    rootStartLive(activity, ch, playing, lastLive, showInfo)
    if (isTv && screen.value == Screen.None && !app.settings.bool("play_last_fullscreen")) {
        screen.value = tvHomeScreen(isTv)
        guideEpoch.intValue++
        guideFocusGen.intValue++
    }
}

/** Re-seats the playing channel on its copy in the current groups, without retuning. */
@Suppress("UNUSED_PARAMETER")
fun snapPlayingToGroups(
    playing: MutableState<Channel?>, liveOrigin: MutableState<Screen>, vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>, lastVodUrl: MutableState<String?>, showInfo: MutableState<Boolean>,
    phoneFull: MutableState<Boolean>, screen: MutableState<Screen>, sportsIdle: MutableState<Boolean>,
    recordingTitle: MutableState<String?>, choice: MutableState<RootChoice?>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>, vodReturn: MutableState<Screen?>, lastLive: MutableState<Channel?>,
    playbackOrigin: MutableState<Screen?>, landscapeDismissed: MutableState<Boolean>, guideOpenCats: MutableState<Boolean>,
    phoneCatName: MutableState<String?>, errors: MutableIntState, errorEpoch: MutableIntState, infoTick: MutableIntState,
    guideEpoch: MutableIntState, guideFocusGen: MutableIntState, activity: MainActivity, isTv: Boolean,
) {
    val cur = playing.value ?: return
    val fresh = activity.app.liveChannels().firstOrNull { it.id == cur.id } ?: return
    if (fresh != cur) playing.value = fresh
}

/** Stops a file (VOD or recording) that plays and clears its state. */
fun rootStopFilePlayback(
    activity: MainActivity, vodKey: MutableState<String?>, vodTitle: MutableState<String?>,
    lastVodUrl: MutableState<String?>, playing: MutableState<Channel?>, showInfo: MutableState<Boolean>,
) {
    activity.player.stop()
    vodKey.value = null
    vodTitle.value = null
    lastVodUrl.value = null
    showInfo.value = playing.value != null
}

/** Plays the last live channel again after VOD, a recording or multiview. */
@Suppress("UNUSED_PARAMETER")
fun rootResumeLastLiveInPlace(
    activity: MainActivity, isTv: Boolean, lastLive: MutableState<Channel?>, sportsIdle: MutableState<Boolean>,
    vodKey: MutableState<String?>, vodTitle: MutableState<String?>, nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
    vodReturn: MutableState<Screen?>, playing: MutableState<Channel?>, errors: MutableIntState, errorEpoch: MutableIntState,
    phoneFull: MutableState<Boolean>,
) {
    vodKey.value = null
    vodTitle.value = null
    nextEpisodes.value = null
    vodReturn.value = null
    sportsIdle.value = false
    errors.intValue = 0
    errorEpoch.intValue++
    val ch = lastLive.value ?: return
    playing.value = ch
    activity.app.reportPlaying(playingLabel(ch.name, ch.tvgName).ifEmpty { null })
    rootPlayLive(activity, ch.streamUrl, ch.userAgent ?: activity.app.current?.userAgent)
}

/** Back to the landing UI after multiview: nothing open and the info line shown. */
@Suppress("UNUSED_PARAMETER")
fun rootLandResumeUi(
    isTv: Boolean, screen: MutableState<Screen>, showInfo: MutableState<Boolean>, phoneFull: MutableState<Boolean>,
    guideOpenCats: MutableState<Boolean>, guideEpoch: MutableIntState, guideFocusGen: MutableIntState,
) {
    screen.value = tvHomeScreen(isTv)
    showInfo.value = true
    phoneFull.value = !isTv
    guideOpenCats.value = false
    guideEpoch.intValue++
    guideFocusGen.intValue++
}

/** Screens that show the live picture in a small preview box. */
fun rootMiniChrome(screen: Screen): Boolean = screen == Screen.Guide

/** The screen home is: on the TV the section default_app_section names (the guide for "live_epg"), else nothing over the picture. */
fun tvHomeScreen(isTv: Boolean): Screen =
    if (isTv && MdetvApp.instance.settings.raw("default_app_section") == "live_epg") Screen.Guide else Screen.None

/** True while the player plays or is ready to. */
fun playerAlive(activity: MainActivity): Boolean =
    activity.player.exo.let { it.isPlaying || it.playbackState == Player.STATE_READY }

/** Channel options: favorite, report, record now, remind about the next programme. */
fun channelOptions(
    activity: MainActivity, ch: Channel, playing: MutableState<Channel?>,
    recordingTitle: MutableState<String?>, choice: MutableState<RootChoice?>,
) {
    val app = activity.app
    val options = buildList<Pair<String, () -> Unit>> {
        add((if (app.library.isFavorite(ch.id)) "Remove from favorites" else "Add to favorites") to {
            app.toggleFavorite(ch.id)
            app.setToast(if (app.library.isFavorite(ch.id)) "Added to favorites" else "Removed from favorites")
        })
        add("Report: Not working" to {
            app.scope.launch(Dispatchers.IO) { reportChannel(activity, ch) }
            app.setToast("Thanks — reported")
        })
        if (!app.settings.bool("hide_recording")) add("Record" to { activity.recordNow(ch, playing, recordingTitle) })
        app.epg.nowNext(ch).second?.let { next -> add("Remind: ${next.title}" to { activity.remind(ch, next) }) }
        add("Cancel" to {})
    }
    choice.value = Triple(ch.name, "Channel options", options)
}

/** Plays the channel [dir] steps away in the playing channel's group, wrapping at the ends. */
@Suppress("UNUSED_PARAMETER")
fun zap(
    playing: MutableState<Channel?>, sportsIdle: MutableState<Boolean>, activity: MainActivity, isTv: Boolean,
    recordingTitle: MutableState<String?>, choice: MutableState<RootChoice?>, vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>, nextEpisodes: MutableState<Pair<Series, List<Episode>>?>, vodReturn: MutableState<Screen?>,
    lastLive: MutableState<Channel?>, screen: MutableState<Screen>, errors: MutableIntState, errorEpoch: MutableIntState,
    phoneFull: MutableState<Boolean>, showInfo: MutableState<Boolean>, playbackOrigin: MutableState<Screen?>,
    infoTick: MutableIntState, landscapeDismissed: MutableState<Boolean>, dir: Int,
) {
    val cur = playing.value ?: return
    val list = activity.app.groups.firstOrNull { g -> g.channels.any { it.id == cur.id } }?.channels ?: return
    val i = list.indexOfFirst { it.id == cur.id }
    val next = list[Math.floorMod(i + dir, list.size)]
    if (next.id == cur.id) return
    rootStopAttached(activity, playing, recordingTitle)
    errors.intValue = 0
    errorEpoch.intValue++
    infoTick.intValue++
    rootStartLive(activity, next, playing, lastLive, showInfo)
}

/**
 * One press of back: the screen's own hook first, then the dialog, the open screen, the info line,
 * VOD (back to live), and last the exit prompt.
 */
@Suppress("UNUSED_PARAMETER")
fun handleBackOnce(
    lastBackHandledAt: MutableState<Long>, activity: MainActivity, isTv: Boolean, phoneLandscape: Boolean,
    mvKiosk: MutableState<Boolean>, screen: MutableState<Screen>, choice: MutableState<RootChoice?>,
    lastBackAt: MutableState<Long>, phoneFull: MutableState<Boolean>, phoneCtl: MutableState<Boolean>,
    landscapeDismissed: MutableState<Boolean>, showInfo: MutableState<Boolean>, playbackOrigin: MutableState<Screen?>,
    liveOrigin: MutableState<Screen>, recordingTitle: MutableState<String?>, playing: MutableState<Channel?>,
    errorEpoch: MutableIntState, sportsIdle: MutableState<Boolean>, vodKey: MutableState<String?>,
    vodTitle: MutableState<String?>, lastVodUrl: MutableState<String?>, lastLive: MutableState<Channel?>,
    nextEpisodes: MutableState<Pair<Series, List<Episode>>?>, vodReturn: MutableState<Screen?>, errors: MutableIntState,
    guideOpenCats: MutableState<Boolean>, guideFocusGen: MutableIntState, backHook: MutableState<(() -> Boolean)?>,
    nextPrompt: MutableState<Episode?>, phoneTab: MutableState<Int>, currentEpisode: MutableState<Episode?>,
    vodOrigin: MutableState<Screen>, previewRect: MutableState<Rect?>, assignedMv: MutableState<List<Channel?>?>,
    fromMouse: Boolean,
) {
    val now = System.currentTimeMillis()
    // A mouse back right after another back is the same press arriving twice.
    if (fromMouse && now - lastBackHandledAt.value < 300) return
    lastBackHandledAt.value = now
    if (backHook.value?.invoke() == true) return
    when {
        choice.value != null -> choice.value = null
        nextPrompt.value != null -> nextPrompt.value = null
        screen.value == Screen.Multiview && mvKiosk.value -> {}
        screen.value is Screen.MovieDetails -> screen.value = Screen.Vod(false)
        screen.value is Screen.SeriesDetails -> screen.value = Screen.Vod(true)
        screen.value == Screen.Multiview -> {
            assignedMv.value = null
            screen.value = tvHomeScreen(isTv)
            rootResumeLastLiveInPlace(activity, isTv, lastLive, sportsIdle, vodKey, vodTitle, nextEpisodes, vodReturn, playing, errors, errorEpoch, phoneFull)
        }
        screen.value != Screen.None -> {
            previewRect.value = null
            screen.value = Screen.None
        }
        showInfo.value -> showInfo.value = false
        vodKey.value != null -> {
            activity.saveVod(vodKey, vodTitle, nextEpisodes)
            val back = vodReturn.value
            rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
            currentEpisode.value = null
            rootResumeLastLiveInPlace(activity, isTv, lastLive, sportsIdle, vodKey, vodTitle, nextEpisodes, vodReturn, playing, errors, errorEpoch, phoneFull)
            screen.value = back ?: vodOrigin.value
        }
        else -> activity.app.openExitDialog()
    }
    lastBackAt.value = now
}

/**
 * One press of the phone's Back, as [PhoneBack] decides it: the phone's own steps here, the steps it shares with
 * the TV ([tvBack]: a dialog, the next-episode prompt, a film, a screen) as the TV's back does them. A first Back at
 * home arms the exit for two seconds.
 */
fun phoneBackOnce(
    activity: MainActivity, screen: MutableState<Screen>, choice: MutableState<RootChoice?>, backHook: MutableState<(() -> Boolean)?>,
    nextPrompt: MutableState<Episode?>, vodKey: MutableState<String?>, sportsIdle: MutableState<Boolean>, playing: MutableState<Channel?>,
    phoneFull: MutableState<Boolean>, phoneTab: MutableState<Int>, showInfo: MutableState<Boolean>, lastBackAt: MutableState<Long>,
    tvBack: () -> Unit,
) {
    val now = System.currentTimeMillis()
    val hookTook = choice.value == null && screen.value != Screen.Guide && backHook.value?.invoke() == true
    when (PhoneBack.action(
        choice.value != null, screen.value, hookTook, nextPrompt.value != null, vodKey.value != null, sportsIdle.value && playing.value != null,
        phoneFull.value, PhoneBackTab.entries[phoneTab.value], now - lastBackAt.value < 2000,
    )) {
        PhoneBackAction.CancelExitToGuide -> screen.value = Screen.None
        PhoneBackAction.ConsumeOverlay -> {}
        PhoneBackAction.ExitSportsLive -> { sportsIdle.value = false; screen.value = Screen.Sports }
        PhoneBackAction.ExitFullscreen -> phoneFull.value = false
        PhoneBackAction.TabToLive -> phoneTab.value = PhoneTab.Live.ordinal
        PhoneBackAction.ArmExit -> { activity.app.setToast("Press back again to exit"); lastBackAt.value = now; return }
        PhoneBackAction.ShowExitPrompt -> activity.app.openExitDialog()
        // The phone shows no info line, so the TV's back goes straight to what it closes.
        else -> { showInfo.value = false; tvBack() }
    }
    lastBackAt.value = 0L
}
