/*
 * Builds the app's root UI and the glue between playback, navigation and overlays. Root keeps
 * every piece of playback and navigation state in remembered holders. It hands those same holders
 * to the key handler, the player listener and a set of top-level effect functions, so all of them
 * read and write one shared state. The top layer is chosen in a fixed order: the splash, then
 * Welcome until activation is ACTIVE, then a gate's screen, and otherwise the picture under the
 * current screen and its dialogs. The local functions startVod, playEpisode, playMovie and
 * playChannel switch between file playback and live channels, resetting what the other side used.
 * GateScreen renders each gate's text, and for the update and outage gates a focused action row.
 */
package tv.medellin.mdetv

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.medellin.mdetv.control.SupportControl
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.WatchEntry
import tv.medellin.mdetv.ui.Body
import tv.medellin.mdetv.ui.BrandImage
import tv.medellin.mdetv.ui.C
import tv.medellin.mdetv.ui.Choice
import tv.medellin.mdetv.ui.FocusRow
import tv.medellin.mdetv.ui.Gap
import tv.medellin.mdetv.ui.GuideHome
import tv.medellin.mdetv.ui.InfoBar
import tv.medellin.mdetv.ui.LivePanel
import tv.medellin.mdetv.ui.LocalI18nEpoch
import tv.medellin.mdetv.ui.Logo
import tv.medellin.mdetv.ui.ManagementScreen
import tv.medellin.mdetv.ui.MovieScreen
import tv.medellin.mdetv.ui.NextEpisodePrompt
import tv.medellin.mdetv.ui.PhoneHome
import tv.medellin.mdetv.ui.PlaylistsScreen
import tv.medellin.mdetv.ui.RecentPanel
import tv.medellin.mdetv.ui.RecordingsScreen
import tv.medellin.mdetv.ui.RemindersScreen
import tv.medellin.mdetv.ui.SearchScreen
import tv.medellin.mdetv.ui.SeriesScreen
import tv.medellin.mdetv.ui.SettingsScreen
import tv.medellin.mdetv.ui.SportsScreen
import tv.medellin.mdetv.ui.SupportBar
import tv.medellin.mdetv.ui.supportBarKey
import tv.medellin.mdetv.ui.dialogOpen
import tv.medellin.mdetv.ui.Text
import tv.medellin.mdetv.ui.TilePlayer
import tv.medellin.mdetv.ui.Title
import tv.medellin.mdetv.ui.VodScreen
import tv.medellin.mdetv.ui.WelcomeScreen
import tv.medellin.mdetv.ui.guideRail
import tv.medellin.mdetv.ui.supportBarUp

/**
 * The root of the UI: holds the screen state, shows the splash, the Welcome screen until the device is
 * active, a gate's screen while one holds, and otherwise the picture with its screens and overlays.
 * It runs the top-level effects at the moments their names give.
 */
@Composable
fun Root(activity: MainActivity) {
    val app = activity.app
    // isTv is remembered, so it keeps its first value for the life of this composition. landscape
    // is read again on every recomposition.
    val isTv = remember { activity.isTv }
    val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // keyHandler is built once inside remember, so it keeps the isTv and phoneLandscape values
    // from the first composition while sharing the live state holders.
    val phoneLandscape = !isTv && landscape
    val scope = rememberCoroutineScope()

    // The splash starts shown only when activity.splashDone is false, so a Root composed after the
    // splash has run skips it.
    val splash = remember { mutableStateOf(!activity.splashDone) }
    // Every holder below is remembered and passed to helpers by reference, so a write in any
    // helper recomposes Root. startVod clears playing when it sets vodKey, and playChannel calls
    // rootStopFilePlayback while vodKey is set, so live and file playback are switched as a pair.
    val screen = remember { mutableStateOf<Screen>(Screen.None) }
    val playing = remember { mutableStateOf<Channel?>(null) }
    val lastLive = remember { mutableStateOf<Channel?>(null) }
    val recordingTitle = remember { mutableStateOf<String?>(null) }
    val choice = remember { mutableStateOf<RootChoice?>(null) }
    val vodKey = remember { mutableStateOf<String?>(null) }
    val vodTitle = remember { mutableStateOf<String?>(null) }
    val lastVodUrl = remember { mutableStateOf<String?>(null) }
    val nextEpisodes = remember { mutableStateOf<Pair<Series, List<Episode>>?>(null) }
    val currentEpisode = remember { mutableStateOf<Episode?>(null) }
    val nextPrompt = remember { mutableStateOf<Episode?>(null) }
    val vodReturn = remember { mutableStateOf<Screen?>(null) }
    val vodOrigin = remember { mutableStateOf<Screen>(Screen.None) }
    val sportsIdle = remember { mutableStateOf(false) }
    // errors counts failures of the current stream, and errorEpoch is bumped on each new tune in
    // playChannel; both key the retry effects further down.
    val errors = remember { mutableIntStateOf(0) }
    val errorEpoch = remember { mutableIntStateOf(0) }
    val buffering = remember { mutableStateOf(false) }
    val phoneFull = remember { mutableStateOf(false) }
    val phoneCtl = remember { mutableStateOf(false) }
    val phoneTab = remember { mutableStateOf(0) }
    val phoneCatName = remember { mutableStateOf<String?>(null) }
    val showInfo = remember { mutableStateOf(false) }
    val infoTick = remember { mutableIntStateOf(0) }
    val okLong = remember { mutableStateOf(false) }
    val playbackOrigin = remember { mutableStateOf<Screen?>(null) }
    val liveOrigin = remember { mutableStateOf<Screen>(Screen.None) }
    val landscapeDismissed = remember { mutableStateOf(false) }
    val guideOpenCats = remember { mutableStateOf(false) }
    val guideEpoch = remember { mutableIntStateOf(0) }
    val guideFocusGen = remember { mutableIntStateOf(0) }
    val previewRect = remember { mutableStateOf<Rect?>(null) }
    val assignedMv = remember { mutableStateOf<List<Channel?>?>(null) }
    val mvKiosk = remember { mutableStateOf(false) }
    val mvAudio = remember { mutableIntStateOf(0) }
    val tiles = remember { mutableStateListOf<TilePlayer?>() }
    val haltLivePos = remember { mutableLongStateOf(0L) }
    val haltedForMaint = remember { mutableStateOf(false) }
    // A screen can register a Back interceptor here through its callback; phoneBackOnce,
    // handleBackOnce and keyHandler all receive it.
    val backHook = remember { mutableStateOf<(() -> Boolean)?>(null) }
    val lastBackHandledAt = remember { mutableStateOf(0L) }
    val lastBackAt = remember { mutableStateOf(0L) }
    val usbFormatShownFor = remember { mutableStateOf<String?>(null) }
    val recTick = remember { mutableIntStateOf(0) }
    val rootFocus = remember { FocusRequester() }

    // The argument list is positional and long, so an added or reordered holder must match
    // RootKeyHandler's constructor order exactly.
    val keyHandler = remember {
        RootKeyHandler(
            isTv, activity, lastBackHandledAt, phoneLandscape, mvKiosk, screen, choice, lastBackAt, phoneFull, phoneCtl,
            landscapeDismissed, showInfo, playbackOrigin, liveOrigin, recordingTitle, playing, errorEpoch, sportsIdle, vodKey,
            vodTitle, lastVodUrl, lastLive, nextEpisodes, vodReturn, errors, guideOpenCats, guideFocusGen, backHook, nextPrompt,
            phoneTab, currentEpisode, vodOrigin, previewRect, assignedMv, infoTick, okLong,
        )
    }
    // These lambdas are reassigned on each recomposition, so app always holds ones bound to this
    // composition's choice and screen. "Stay" needs no body because the Choice wrapper clears
    // choice.value before running any action.
    app.openExitDialog = { choice.value = Triple("Exit MDE Player?", "", listOf("Exit" to { activity.finish() }, "Stay" to {})) }
    app.openPlaylists = { screen.value = Screen.Playlists }

    // The player's events feed the error, buffering and next-episode state.
    DisposableEffect(activity) {
        // The listener writes straight into these holders. That is how player errors, buffering
        // and episode ends reach the effects keyed on them.
        val listener = PlayerEventListener(activity, errors, playing, vodKey, errorEpoch, buffering, vodTitle, nextEpisodes, currentEpisode, nextPrompt)
        activity.player.exo.addListener(listener)
        // A DisposableEffect block must end with a DisposableEffectResult, and this call supplies
        // it for the listener added above.
        RootDisposableEffectWithLocal(0, activity, listener)
    }
    // The picture: a PlayerView on the player, its captions in the chosen looks.
    val playerView = remember { PlayerView(activity) }
    DisposableEffect(activity) { activity.player.bindView(playerView); onDispose { activity.player.unbindView(playerView) } }
    // Multiview tile players are released when the root goes.
    DisposableEffect(tiles) { RootDisposableEffect(10, tiles) }

    // Each LaunchedEffect reruns, cancelling its previous run, only when one of its keys changes.
    // For example, the theme effect runs again only when the raw default_app_theme setting
    // changes.
    LaunchedEffect(Unit) { rootSplashTimer(activity, splash) }
    LaunchedEffect(app.settings.raw("default_app_theme")) { rootBackgroundEffect(activity, C.palette(app.settings)) }
    // The flag is true only on a phone in landscape while a live channel plays. With VOD, playing
    // is null, so the flag is false.
    LaunchedEffect(isTv, playing.value != null, landscape) { applySystemBars(activity, !isTv && landscape && playing.value != null) }
    LaunchedEffect(landscape) { landscapeDismissEffect(landscape, landscapeDismissed) }
    // The activation effect runs on every activation change, but the startup effect only once
    // activation has reached ACTIVE.
    LaunchedEffect(app.activation) {
        MainActivityRootActivationEffect(activity, playing, recordingTitle)()
        if (app.activation == MdetvApp.Activation.ACTIVE) mainActivityRootStartupEffect(
            activity, isTv, screen, sportsIdle, vodKey, playing, recordingTitle, choice, vodTitle, nextEpisodes, vodReturn, lastLive,
            errors, errorEpoch, phoneFull, showInfo, playbackOrigin, infoTick, landscapeDismissed, guideOpenCats, guideEpoch,
            guideFocusGen, liveOrigin, lastVodUrl, phoneCatName,
        )
    }
    // MainActivityRootGateEffect is constructed with the holders and then invoked, once for each
    // new app.gate value.
    LaunchedEffect(app.gate) {
        MainActivityRootGateEffect(
            activity, playing, recordingTitle, vodKey, vodTitle, nextEpisodes, lastVodUrl, haltLivePos, haltedForMaint, sportsIdle,
            screen, isTv, choice, vodReturn, lastLive, errors, errorEpoch, phoneFull, showInfo, playbackOrigin, infoTick,
            landscapeDismissed, guideOpenCats, guideEpoch, guideFocusGen, liveOrigin, phoneCatName,
        )()
    }
    // Any change to the groups, the screen, vodKey, the updater offer or sportsIdle restarts
    // rootTuneEffect from the start.
    LaunchedEffect(app.groups, screen.value, vodKey.value, app.updater.offer, sportsIdle.value) {
        rootTuneEffect(
            sportsIdle, screen, vodKey, playing, liveOrigin, vodTitle, lastVodUrl, showInfo, phoneFull, recordingTitle, choice,
            nextEpisodes, vodReturn, lastLive, playbackOrigin, landscapeDismissed, guideOpenCats, phoneCatName, errors, errorEpoch,
            infoTick, guideEpoch, guideFocusGen, activity, isTv,
        )
    }
    // Runs on every screen change. guideKey is cleared whenever the screen is anything but the
    // Guide, so a stale guide key is not kept outside it.
    LaunchedEffect(screen.value) {
        mainActivityRootGuideRecordingEffect(
            activity, isTv, screen, vodKey, vodTitle, lastVodUrl, playing, showInfo, lastLive, sportsIdle, nextEpisodes, vodReturn,
            errors, errorEpoch, phoneFull, previewRect,
        )
        rootStopPlayerOnMultiview(activity, screen.value, playing, recordingTitle)
        resetHiddenScreens(isTv, app.settings.bool("hide_sports"), app.settings.bool("hide_movies"), app.settings.bool("hide_series"), screen)
        if (screen.value != Screen.Guide) activity.guideKey = null
    }
    // The multiview effects are keyed on app timestamps, so each new request value reruns its
    // effect even if it carries the same content as before.
    LaunchedEffect(app.pendingMultiviewAt) { MainActivityRootMultiviewPushEffect(activity, assignedMv, mvKiosk, mvAudio, screen)() }
    LaunchedEffect(app.pendingMultiviewEndAt) {
        mainActivityRootMultiviewEffect(
            activity, isTv, screen, assignedMv, mvKiosk, mvAudio, choice, playing, recordingTitle, showInfo, lastLive, sportsIdle,
            vodKey, vodTitle, nextEpisodes, vodReturn, errors, errorEpoch, phoneFull, guideOpenCats, guideEpoch, guideFocusGen,
        )
    }
    LaunchedEffect(app.pendingMultiviewTileAt) { applyKioskPendingTile(activity, assignedMv, mvKiosk, screen) }
    LaunchedEffect(app.pendingMultiviewAudioAt) { syncMultiviewAudio(activity, mvAudio) }
    LaunchedEffect(assignedMv.value) { multiviewPaneSync(activity, assignedMv, mvKiosk, mvAudio, screen) }
    // A live support session sees the screen.
    LaunchedEffect(app.supportLive) { if (app.supportLive) SupportControl.shareScreen(app, activity::screenJpeg) }
    // On the first composition staffRestartAt may be 0. The effect still runs then, and the check
    // below keeps it from tuning again.
    LaunchedEffect(app.staffRestartAt) {
        mainActivityRootStaffRestartEffect(activity, screen, assignedMv, mvKiosk, mvAudio, choice, playing, recordingTitle, showInfo)
        // Then it tunes again as a fresh start does: the remembered channel, or the policy's.
        if (app.staffRestartAt != 0L) rootTuneEffect(
            sportsIdle, screen, vodKey, playing, liveOrigin, vodTitle, lastVodUrl, showInfo, phoneFull, recordingTitle, choice,
            nextEpisodes, vodReturn, lastLive, playbackOrigin, landscapeDismissed, guideOpenCats, phoneCatName, errors, errorEpoch,
            infoTick, guideEpoch, guideFocusGen, activity, isTv,
        )
    }
    // The recording title is refreshed on a channel change and whenever app.recordingsEpoch moves.
    LaunchedEffect(playing.value, app.recordingsEpoch) { rootRecordingTitleUpdater(activity, playing.value, recordingTitle) }
    LaunchedEffect(vodKey.value) { rootRecEdgeTicker(vodKey, recTick) }
    LaunchedEffect(app.usbConnected) {
        stopAttachedOnDisconnect(app.usbConnected, activity, playing, recordingTitle)
        rootLeaveRecordingsOnBack(
            app.usbConnected, screen, isTv, lastBackAt, vodKey, vodTitle, lastVodUrl, playing, showInfo, lastLive, sportsIdle,
            nextEpisodes, vodReturn, errors, errorEpoch, phoneFull, guideOpenCats, guideFocusGen, previewRect, activity,
        )
    }
    LaunchedEffect(app.usbNeedsFormat) { usbFormatEffect(app.usbNeedsFormat, activity, usbFormatShownFor, choice) }
    // Runs again whenever buffering flips or the live channel changes.
    LaunchedEffect(buffering.value, playing.value) { reconnectLive(activity, playing, buffering, vodKey) }
    // PlayerEventListener retries the first errors itself; past them a slower retry follows.
    LaunchedEffect(errorEpoch.intValue, errors.intValue) {
        val ch = playing.value
        if (errors.intValue > 3 && ch != null && vodKey.value == null) playerErrorRetry(3200L, errorEpoch.intValue, ch, activity, errorEpoch, playing)
    }
    // The dropped check runs once per epoch, so the retries' further errors don't restart its grace.
    LaunchedEffect(errorEpoch.intValue, errors.intValue > 0) {
        val ch = playing.value
        if (errors.intValue > 0 && ch != null && vodKey.value == null) playerErrorDropped(errorEpoch.intValue, ch, activity, errorEpoch, playing)
    }
    // Focus is reclaimed for the root whenever a screen, dialog, overlay, splash, activation, gate
    // or support-bar state changes.
    LaunchedEffect(screen.value, choice.value, showInfo.value, splash.value, app.activation, app.gate, app.supportAsk, app.supportEndArmed, dialogOpen()) {
        restoreRootFocus(activity, rootFocus, screen, choice, showInfo, guideFocusGen)
    }
    // The info line hides itself after popup_hide_interval seconds.
    LaunchedEffect(showInfo.value, infoTick.intValue) {
        if (showInfo.value) {
            // A setting of 0 or less is raised to 1 second; a setting of 5 waits 5000 ms. Bumping
            // infoTick restarts the wait while the line stays shown.
            delay(app.settings.int("popup_hide_interval").coerceAtLeast(1) * 1000L)
            showInfo.value = false
        }
    }
    // A new toast value restarts the 3000 ms timer, so each toast gets its full time.
    LaunchedEffect(app.toast) { if (app.toast != null) { delay(3000); app.toast = null } }
    // Reminders pop up at their programme's start.
    val dueReminder = remember { mutableStateOf<tv.medellin.mdetv.data.Reminder?>(null) }
    // Polls once a second and shows one reminder at a time. A due reminder is cancelled only when
    // it is actually shown, so one that comes due while another is up stays in items until the
    // first is dismissed.
    LaunchedEffect(Unit) {
        while (true) {
            val now = System.currentTimeMillis()
            // The items list is read under app.reminders.gate; the first reminder whose startMs is
            // at or before now is taken.
            val due = synchronized(app.reminders.gate) { app.reminders.items.firstOrNull { it.startMs <= now } }
            if (due != null && dueReminder.value == null) { app.reminders.cancel(due); dueReminder.value = due }
            delay(1000)
        }
    }

    // Starts file playback, either VOD or a recording. saveVod runs first, so it sees the previous
    // title's vodKey, vodTitle and nextEpisodes before they are overwritten.
    fun startVod(key: String, title: String, url: String, startMs: Long) {
        activity.saveVod(vodKey, vodTitle, nextEpisodes)
        // A recording ("rec:") plays through the growing-file source, which waits for more while its job records;
        // watching it leaves that recording running.
        val rec = key.startsWith("rec:")
        if (!rec) rootStopAttached(activity, playing, recordingTitle)
        // vodReturn is null when playback starts with no screen open. vodOrigin keeps the screen,
        // None included.
        vodReturn.value = screen.value.takeIf { it != Screen.None }
        vodOrigin.value = screen.value
        vodKey.value = key; vodTitle.value = title; lastVodUrl.value = url
        playing.value = null
        app.reportPlaying(title)
        // growingFile reports true while any recording job with status "recording" writes this
        // exact path, which lets the player keep reading the growing file.
        if (rec) activity.player.growingFile = { app.recordingJobs.list().any { it.status == "recording" && it.filePath == url } }
        activity.player.play(url, app.current?.userAgent, startMs, protect = rec)
        // Closing the screen puts the picture full screen. infoTick is bumped so the info line's
        // hide timer starts fresh.
        screen.value = Screen.None
        showInfo.value = true
        infoTick.intValue++
    }
    // Resumes only from progress whose state is "watching". For example, a positionSec of 12.5
    // starts at 12500 ms; any other state starts at 0.
    fun playEpisode(s: Series, ep: Episode, all: List<Episode>) {
        nextEpisodes.value = s to all
        currentEpisode.value = ep
        val pos = app.library.progress(ep.key)?.takeIf { it.state == "watching" }?.positionSec ?: 0.0
        startVod(ep.key, "${s.name} · ${ep.title}", ep.streamUrl, (pos * 1000).toLong())
        // Set again after startVod, so nextEpisodes holds this series and list whatever startVod's
        // calls did to it.
        nextEpisodes.value = s to all
    }
    // Clearing the episode state means a movie gets no next-episode prompt. A null entry starts at
    // 0 ms.
    fun playMovie(m: Movie, entry: WatchEntry?) {
        nextEpisodes.value = null; currentEpisode.value = null
        startVod(m.key, m.name, m.streamUrl, ((entry?.positionSec ?: 0.0) * 1000).toLong())
    }
    // Tuning the channel that already plays, by id, does not restart the stream; it only updates
    // the origin, the screen and the info tick.
    fun playChannel(ch: Channel) {
        if (vodKey.value != null) rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
        nextEpisodes.value = null
        if (playing.value?.id != ch.id) {
            rootStopAttached(activity, playing, recordingTitle)
            // errors is reset and errorEpoch bumped before tuning, so the retry and dropped-stream
            // effects start over for the new channel.
            errors.intValue = 0; errorEpoch.intValue++
            rootStartLive(activity, ch, playing, lastLive, showInfo)
        }
        liveOrigin.value = screen.value
        // From the Guide the channel plays in its preview box and the Guide stays. From any other
        // screen, the screen closes.
        screen.value = if (screen.value == Screen.Guide) Screen.Guide else Screen.None
        infoTick.intValue++
    }
    val onOptions: (Channel) -> Unit = { channelOptions(activity, it, playing, recordingTitle, choice) }
    // The phone's Back (the TV's goes through keyHandler), on its key-down; the steps both have run as the TV's. While
    // a gate or the activation holds the UI the system has it.
    fun phoneBack(down: Boolean): Boolean {
        if (app.gate != Gate.None || app.activation != MdetvApp.Activation.ACTIVE) return false
        // handleBackOnce is passed as the fallback that phoneBackOnce may run. Its final false is
        // the only argument that differs from the holders shared with keyHandler.
        if (down) phoneBackOnce(activity, screen, choice, backHook, nextPrompt, vodKey, sportsIdle, playing, phoneFull, phoneTab, showInfo, lastBackAt) {
            handleBackOnce(
                lastBackHandledAt, activity, isTv, phoneLandscape, mvKiosk, screen, choice, lastBackAt, phoneFull, phoneCtl, landscapeDismissed,
                showInfo, playbackOrigin, liveOrigin, recordingTitle, playing, errorEpoch, sportsIdle, vodKey, vodTitle, lastVodUrl, lastLive,
                nextEpisodes, vodReturn, errors, guideOpenCats, guideFocusGen, backHook, nextPrompt, phoneTab, currentEpisode, vodOrigin,
                previewRect, assignedMv, false,
            )
        }
        return true
    }
    // Playing is cleared at once and the screen closes right away. Tuning the remembered or policy
    // channel waits for usePlaylist to call back.
    val onPicked: (Playlist, Boolean) -> Unit = { p, force ->
        playing.value = null
        app.usePlaylist(p, force) {
            rootTuneRememberedOrPolicy(
                sportsIdle, screen, vodKey, playing, recordingTitle, choice, vodTitle, nextEpisodes, vodReturn, lastLive, phoneFull,
                showInfo, playbackOrigin, landscapeDismissed, guideOpenCats, liveOrigin, lastVodUrl, phoneCatName, errors, errorEpoch,
                infoTick, guideEpoch, guideFocusGen, activity, isTv,
            )
        }
        screen.value = Screen.None
    }
    // Builds a programme dialog with the channel name and the start time in the clock format from
    // normal_clock. "Record" is left out when hide_recording is on.
    val onProgramme: (Channel, Programme) -> Unit = { ch, p ->
        choice.value = Triple(p.title, "${ch.name} · ${tv.medellin.mdetv.ui.Fmt.hm(p.start, app.settings.bool("normal_clock"))}", buildList {
            if (!app.settings.bool("hide_recording")) add("Record" to { activity.recordLater(ch, p) })
            add("Remind me" to { activity.remind(ch, p) })
            add("Cancel" to {})
        })
    }

    // onPreviewKeyEvent sees keys before any child, with the support bar first and
    // keyHandler.preview second. onKeyEvent sees only keys the children left unused, and on phones
    // it routes Back to phoneBack.
    CompositionLocalProvider(LocalI18nEpoch provides I18n.generation) { Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(rootFocus).focusable()
            .onPreviewKeyEvent { supportBarKey(app, it) || keyHandler.preview(it) }
            .onKeyEvent { keyHandler(it) || !isTv && it.androidKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK && phoneBack(it.type == KeyEventType.KeyDown) },
    ) {
        // The order matters: the splash hides everything, then inactive activation, then any gate.
        // Only past all three are the picture and screens composed.
        when {
            splash.value -> Splash()
            app.activation != MdetvApp.Activation.ACTIVE -> WelcomeScreen(app)
            app.gate != Gate.None -> GateScreen(activity, app.gate)
            else -> {
                // The picture plays in the guide's preview box there, else full screen behind the overlays.
                if ((playing.value != null || vodKey.value != null) && screen.value != Screen.Multiview) {
                    // previewRect is used only when rootMiniChrome accepts the screen. The offset
                    // takes the rect's pixels directly, while the size is converted to dp; a null
                    // rect falls back to full screen.
                    val r = previewRect.value.takeIf { rootMiniChrome(screen.value) }
                    AndroidView({ playerView }, r?.let {
                        with(LocalDensity.current) { Modifier.offset { IntOffset(it.left.toInt(), it.top.toInt()) }.size(it.width.toDp(), it.height.toDp()) }
                    } ?: Modifier.fillMaxSize())
                }
                when (val s = screen.value) {
                    // Left out under a dialog, so the info line takes focus again when the dialog closes.
                    Screen.None, Screen.Menu -> if (!isTv) PhoneHome(
                        app, playing.value, phoneTab, phoneCatName, phoneFull, ::playChannel, onOptions, { backHook.value = it },
                    ) { if (it == "action:playlists") screen.value = Screen.Playlists else if (it == "action:management") screen.value = Screen.Management }
                    else if (showInfo.value && choice.value == null) InfoBar(
                        app, playing.value, vodTitle.value, recordingTitle.value != null, activity.player,
                        playing.value?.takeIf { !app.settings.bool("hide_recording") }?.let { ch ->
                            { if (recordingTitle.value != null) rootStopAttached(activity, playing, recordingTitle) else activity.recordNow(ch, playing, recordingTitle) }
                        },
                        playing.value?.let { ch -> app.epg.nowNext(ch).second?.let { next -> { activity.remind(ch, next) } } },
                        vodKey.value == null, playing.value != null,
                    )
                    // The guide reports its preview box as integer bounds, which are stored as a
                    // float Rect for the player's placement above.
                    Screen.Guide -> GuideHome(
                        app, playing.value, guideRail(app, screen), ::playChannel, onOptions,
                        { r -> previewRect.value = Rect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat()) },
                        // A dialog or the support bar (an ask, or End armed) takes the keys from the guide.
                        onProgramme, guideOpenCats.value, choice.value != null || dialogOpen() || supportBarUp(), guideFocusGen.intValue,
                    ) { activity.guideKey = it }
                    // A list row opens the options on a held OK; the root's okLong guard swallows the rest of that press.
                    Screen.Live -> LivePanel(app, playing.value, ::playChannel) { okLong.value = true; onOptions(it) }
                    Screen.Recent -> RecentPanel(app, playing.value, ::playChannel) { okLong.value = true; onOptions(it) }
                    Screen.Playlists -> PlaylistsScreen(app, onPicked) { screen.value = Screen.None }
                    Screen.Reminders -> RemindersScreen(app) { screen.value = Screen.None }
                    Screen.Management -> ManagementScreen(app, { screen.value = Screen.Settings }) { screen.value = Screen.None }
                    Screen.Settings -> SettingsScreen(app, { backHook.value = it }, isTv) { action ->
                        when (action) {
                            "action:playlists" -> screen.value = Screen.Playlists
                            "action:management" -> screen.value = Screen.Management
                            else -> screen.value = Screen.None
                        }
                    }
                    // A recording plays under the key "rec:" plus its path, titled by the file
                    // name without extension. For example, /x/show.ts becomes "show", starting at
                    // 0 ms.
                    Screen.Recordings -> RecordingsScreen(
                        app, { path -> startVod("rec:$path", java.io.File(path).nameWithoutExtension, path, 0L) }, { screen.value = Screen.None },
                        liveChannel = playing.value, seriesName = vodTitle.value,
                    )
                    is Screen.Vod -> VodScreen(app, s.series, { screen.value = Screen.MovieDetails(it) }, { screen.value = Screen.SeriesDetails(it) }) { backHook.value = it }
                    is Screen.MovieDetails -> MovieScreen(app, s.m) { playMovie(s.m, it) }
                    is Screen.SeriesDetails -> SeriesScreen(app, s.s, { backHook.value = it }) { ep, all -> playEpisode(s.s, ep, all) }
                    Screen.Search -> SearchScreen(app, isTv, ::playChannel, { screen.value = Screen.MovieDetails(it) }, { screen.value = Screen.SeriesDetails(it) })
                    // sportsIdle is set before playChannel, so effects keyed on it see the sports
                    // tune.
                    Screen.Sports -> SportsScreen(app) { sportsIdle.value = true; playChannel(it) }
                    // Closing multiview clears the assigned tiles, returns to the home screen for
                    // the device type and resumes the last live channel.
                    Screen.Multiview -> MultiviewScreen(activity, assignedMv, mvKiosk.value, mvAudio, tiles) {
                        assignedMv.value = null
                        screen.value = tvHomeScreen(isTv)
                        rootResumeLastLiveInPlace(activity, isTv, lastLive, sportsIdle, vodKey, vodTitle, nextEpisodes, vodReturn, playing, errors, errorEpoch, phoneFull)
                    }
                }
                // If nextEpisodes is null when Play is chosen, the prompt closes and nothing
                // plays.
                nextPrompt.value?.let { next ->
                    NextEpisodePrompt(next.title, onPlay = {
                        nextPrompt.value = null
                        nextEpisodes.value?.let { (s, all) -> playEpisode(s, next, all) }
                    }, onStay = { nextPrompt.value = null })
                }
                // Overlays composed later draw on top: choice, then the update offer, the due
                // reminder and the support bar. Each action clears choice before it runs, so an
                // action may open a new choice without it being wiped.
                choice.value?.let { (title, sub, options) ->
                    Choice(title, sub, options.map { (label, run) -> label to { choice.value = null; run() } }) { choice.value = null }
                }
                app.updater.offer?.let { r ->
                    Choice("Update available", "MDE Player ${r.version}", listOf(
                        "Install" to { app.updater.offer = null; scope.launch { if (!Install.install(app, r)) app.setToast("Update failed") } },
                        "Later" to { app.updater.offer = null },
                    )) { app.updater.offer = null }
                }
                dueReminder.value?.let { r ->
                    Choice(r.title, "Starting now on ${r.channelName}", listOf(
                        "Watch" to { dueReminder.value = null; app.liveChannels().firstOrNull { it.id == r.channelId }?.let { playChannel(it) } },
                        "Dismiss" to { dueReminder.value = null },
                    )) { dueReminder.value = null }
                }
                SupportBar(app, app.supportAsk)
            }
        }
        // The toast is drawn outside the splash, welcome and gate branches, so it shows above any
        // of them.
        app.toast?.let { t ->
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.BottomCenter) {
                Text(t, Modifier.background(C.current.surfaceHi, RoundedCornerShape(10.dp)).padding(horizontal = 20.dp, vertical = 12.dp), color = C.current.text)
            }
        }
    } }
}

/**
 * Full-screen splash image, cropped to fill, with the logo centred on top.
 */
@Composable
private fun Splash() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BrandImage("splash", R.drawable.splash_bg, Modifier.fillMaxSize(), ContentScale.Crop, "")
        Logo(180)
    }
}

/** What a gate shows: its reason, the support contact, and for an outage the countdown to the next check. */
@Composable
private fun GateScreen(activity: MainActivity, gate: Gate) {
    // The countdown starts at 5 and is driven by outageNoticeCountdownLoop.
    val countdown = remember { mutableIntStateOf(5) }
    val scope = rememberCoroutineScope()
    // One FocusRequester serves both the update and outage rows; only one gate branch is composed
    // at a time.
    val focus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(C.current.bg), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 760.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(96)
            Gap(height = 8)
            // Each gate falls back to a fixed text when its message, support or provider field is
            // null.
            when (gate) {
                is Gate.Maintenance -> {
                    Title("Under maintenance", 32)
                    Body(gate.message ?: "We'll be back shortly.", centered = true, size = 20)
                    gate.support?.let { Body("Support: $it", centered = true, size = 18) }
                }
                Gate.Deactivated -> {
                    Title("This device is deactivated", 32)
                    Body("Contact your provider to activate it again.", centered = true, size = 20)
                }
                is Gate.LoginProblem -> {
                    Title("Can't sign in to your service", 32)
                    Body(gate.message ?: "Contact your provider.", centered = true, size = 20)
                }
                is Gate.Waiting -> {
                    Title("Waiting for your provider", 32)
                    Body(gate.provider ?: "Your service will start soon.", centered = true, size = 20)
                }
                is Gate.UpdateRequired -> {
                    Title("Update required", 32)
                    Body("This box needs MDE Player ${gate.min} or newer.", centered = true, size = 20)
                    // "Update now" appears only when the gate carries a url. The release is built
                    // from the gate's min version and url, and the install result is not checked
                    // here.
                    gate.url?.let { url ->
                        FocusRow(Modifier.focusRequester(focus), onClick = {
                            scope.launch { Install.install(activity.app, AppRelease(0, gate.min, null, url)) }
                        }) { Title("Update now", 18) }
                        // requestFocus can throw if the requester is not yet attached, so it is
                        // wrapped. It is keyed on Unit, so it runs once each time this branch
                        // enters composition.
                        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                    }
                }
                is Gate.Outage -> {
                    // Keyed on the gate, so a new Outage value restarts the countdown loop.
                    LaunchedEffect(gate) { outageNoticeCountdownLoop(activity, countdown) }
                    Title("No connection", 32)
                    // CONTROL connectivity gets the service message; any other kind gets the
                    // channels message.
                    Body(
                        if (gate.kind == tv.medellin.mdetv.data.Connectivity.CONTROL) "The service can't be reached." else "Your channels can't be reached.",
                        centered = true, size = 20,
                    )
                    gate.support?.let { Body("Support: $it", centered = true, size = 18) }
                    Body("Checking again in ${countdown.intValue}s", centered = true, size = 18)
                    // Retry runs in the screen's scope, so leaving the gate screen cancels a retry
                    // still in flight.
                    FocusRow(Modifier.focusRequester(focus), onClick = { scope.launch { outageNoticeRetryNow(activity) } }) { Title("Retry now", 18) }
                    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                }
                // Root never composes GateScreen for Gate.None, so this branch only completes the
                // when.
                Gate.None -> {}
            }
        }
    }
}

