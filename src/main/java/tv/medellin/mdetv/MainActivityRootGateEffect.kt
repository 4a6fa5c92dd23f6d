/*
 * Reacts to the app's gate state by halting, remembering and later resuming playback, using a
 * large set of Compose state holders passed in from the main activity. Under Maintenance it saves
 * VOD state, records the live channel or VOD or resume ids plus the player position, sets both
 * halted flags and halts the player. When the gate returns to None after a maintenance halt, it
 * gathers resume ids, switches playlist if needed, and hands them to afterPlaylistReady, which
 * picks a live channel or falls back to VOD. Other gates halt playback, and UpdateRequired or
 * Deactivated also clear the attached media and screen.
 */
package tv.medellin.mdetv

import android.util.Log
import tv.medellin.mdetv.control.playingLabel

import tv.medellin.mdetv.data.Channel

private fun afterPlaylistReady(
    a: MainActivity,
    liveId: String?, playlistId: String?, vkey: String?, resumePos: Long,
    playing: androidx.compose.runtime.MutableState<Channel?>,
    showInfo: androidx.compose.runtime.MutableState<Boolean>,
    infoTick: androidx.compose.runtime.MutableIntState,
    vtitle: String?, vurl: String?,
    vodKey: androidx.compose.runtime.MutableState<String?>,
    vodTitle: androidx.compose.runtime.MutableState<String?>,
    lastVodUrl: androidx.compose.runtime.MutableState<String?>,
) {
    // Keeps the currently playing channel only if it matches the target: a blank playlist id on
    // either side counts as a match, and a blank liveId matches any channel. For example, a
    // channel from playlist A asked to resume in playlist B is dropped and looked up through
    // findResumeChannel instead.
    val ch = playing.value?.takeIf { (playlistId.isNullOrBlank() || it.playlistId.isNullOrBlank() || it.playlistId == playlistId) && (liveId.isNullOrBlank() || it.id == liveId) }
        ?: a.app.findResumeChannel(liveId, playlistId)
    Log.i("MDETV", "gate=None resume playlist=$playlistId live=${ch?.id} vod=$vkey pos=$resumePos")
    // Held in a var so the VOD branch can replace it with saved library progress.
    var posToResume = resumePos
    if (ch != null) {
        playing.value = ch
        a.app.reportPlaying(playingLabel(ch.name, ch.tvgName).ifEmpty { null })
        // Uses the channel's own user agent first and falls back to the current playlist's.
        rootPlayLive(a, ch.streamUrl, ch.userAgent ?: a.app.current?.userAgent, resumePos)
        showInfo.value = true
    } else {
        // Nothing to resume: leave the info tick untouched.
        if (vkey == null || vtitle == null || vurl == null || vurl.isBlank()) return
        // The VOD key, title and URL are written before playing is cleared, so the VOD state fully
        // replaces any live channel.
        vodKey.value = vkey
        vodTitle.value = vtitle
        lastVodUrl.value = vurl
        playing.value = null
        // Recording keys prefixed rec: skip library progress. Other keys convert the saved seconds
        // to milliseconds, so 12.5 s gives 12500. A missing or zero value keeps the passed
        // resumePos.
        if (!vkey.startsWith("rec:")) {
            posToResume = a.app.library.progress(vkey)?.positionSec
                ?.let { (it * 1000).toLong() }?.takeIf { it > 0 } ?: posToResume
        }
        a.app.reportPlaying(vtitle)
        a.player.play(vurl, a.app.current?.userAgent, resumeMs = posToResume)
        showInfo.value = true
    }
    // Reached only after one of the two play paths has started, so the info overlay refresh
    // happens only when something actually plays.
    infoTick.intValue++
}
/**
 * Holds references to every piece of UI state the gate reaction must read or reset. invoke
 * branches on a.app.gate and writes directly into these holders and into app-level resume fields.
 */
class MainActivityRootGateEffect(
    private val a: MainActivity,
    private val playing: androidx.compose.runtime.MutableState<Channel?>,
    private val recordingTitle: androidx.compose.runtime.MutableState<String?>,
    private val vodKey: androidx.compose.runtime.MutableState<String?>,
    private val vodTitle: androidx.compose.runtime.MutableState<String?>,
    private val nextEpisodes: androidx.compose.runtime.MutableState<Pair<tv.medellin.mdetv.data.Series, List<tv.medellin.mdetv.data.Episode>>?>,
    private val lastVodUrl: androidx.compose.runtime.MutableState<String?>,
    private val haltLivePos: androidx.compose.runtime.MutableLongState,
    private val haltedForMaint: androidx.compose.runtime.MutableState<Boolean>,
    private val sportsIdle: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
    private val isTv: Boolean,
    private val choice: androidx.compose.runtime.MutableState<RootChoice?>,
    private val vodReturn: androidx.compose.runtime.MutableState<Screen?>,
    private val lastLive: androidx.compose.runtime.MutableState<Channel?>,
    private val errors: androidx.compose.runtime.MutableIntState,
    private val errorEpoch: androidx.compose.runtime.MutableIntState,
    private val phoneFull: androidx.compose.runtime.MutableState<Boolean>,
    private val showInfo: androidx.compose.runtime.MutableState<Boolean>,
    private val playbackOrigin: androidx.compose.runtime.MutableState<Screen?>,
    private val infoTick: androidx.compose.runtime.MutableIntState,
    private val landscapeDismissed: androidx.compose.runtime.MutableState<Boolean>,
    private val guideOpenCats: androidx.compose.runtime.MutableState<Boolean>,
    private val guideEpoch: androidx.compose.runtime.MutableIntState,
    private val guideFocusGen: androidx.compose.runtime.MutableIntState,
    private val liveOrigin: androidx.compose.runtime.MutableState<Screen>,
    private val phoneCatName: androidx.compose.runtime.MutableState<String?>,
) {
    operator fun invoke() {
        when (val g = a.app.gate) {
            is Gate.Maintenance -> {
                Log.i(
                    "MDETV",
                    "gate=Maintenance halt playback (remember channel/vod)"
                )
                rootStopAttached(a, playing, recordingTitle)
                // VOD state is saved before the player position is read and before the player is
                // halted.
                a.saveVod(vodKey, vodTitle, nextEpisodes)
                // A negative position from the player is clamped to 0.
                val pos = a.player.exo.currentPosition.takeIf { it >= 0 } ?: 0L
                // Live playback takes precedence over VOD, and VOD is used only when key, title
                // and URL are all present.
                when {
                    playing.value != null -> a.app.rememberLive(playing.value!!)
                    vodKey.value != null && vodTitle.value != null && lastVodUrl.value != null ->
                        a.app.rememberVod(vodKey.value!!, vodTitle.value!!, lastVodUrl.value!!)
                    // The persisted fallback runs only while maintHalted is still false, so a
                    // repeated Maintenance pass does not redo it. The ?: also keeps any resume id
                    // that is already set.
                    !a.app.maintHalted -> {
                        // Neither live nor VOD is attached: fall back to the persisted resume ids.
                        a.app.resumeLiveId = a.app.resumeLiveId ?: a.app.settings.raw("mdetv_last_channel").ifBlank { null }
                        a.app.resumePlaylistId = a.app.resumePlaylistId ?: a.app.settings.raw("mdetv_last_playlist").ifBlank { null }
                    }
                }
                // The position is stored both app-wide and in local state. On resume the app value
                // wins when it is above 0.
                a.app.resumePosMs = pos
                haltLivePos.longValue = pos
                haltedForMaint.value = true
                // Both flags are set here and checked on the return to Gate.None to tell a
                // maintenance halt apart from other halts.
                a.app.maintHalted = true
                a.player.halt()
                a.app.reportPlaying(null)
            }
            is Gate.None -> {
                // Either flag triggers the resume. Both are cleared first, so a second None pass
                // does not resume again.
                if (haltedForMaint.value || a.app.maintHalted) {
                    haltedForMaint.value = false
                    a.app.maintHalted = false
                    val liveId = a.app.resumeLiveId
                    val playlistId = a.app.resumePlaylistId ?: a.app.rememberedPlaylistId()
                    val vkey = a.app.resumeVodKey ?: vodKey.value
                    val vtitle = a.app.resumeVodTitle ?: vodTitle.value
                    val vurl = a.app.resumeVodUrl ?: lastVodUrl.value
                    // For example, resumePosMs 0 and haltLivePos 42000 resume at 42000 ms.
                    val resumePos = a.app.resumePosMs.takeIf { it > 0 } ?: haltLivePos.longValue
                    // A switch is needed only for a non-blank target id that differs from the
                    // current playlist's id. A null current playlist also counts as differing.
                    val needsPlaylistSwitch = !playlistId.isNullOrBlank() && a.app.current?.id != playlistId
                    if (!needsPlaylistSwitch) {
                        afterPlaylistReady(a, liveId, playlistId, vkey, resumePos, playing, showInfo, infoTick, vtitle, vurl, vodKey, vodTitle, lastVodUrl)
                        return
                    }
                    val targetPlaylist = a.app.playlists.firstOrNull { it.id == playlistId }
                    // If the remembered playlist no longer exists, the resume proceeds in whatever
                    // playlist is current.
                    if (targetPlaylist == null) {
                        afterPlaylistReady(a, liveId, playlistId, vkey, resumePos, playing, showInfo, infoTick, vtitle, vurl, vodKey, vodTitle, lastVodUrl)
                        return
                    }
                    // Clearing playing stops afterPlaylistReady from reusing a channel of the old
                    // playlist and forces the lookup through findResumeChannel.
                    playing.value = null
                    // The resume is passed as the callback to usePlaylist rather than run
                    // directly.
                    a.app.usePlaylist(targetPlaylist) {
                        afterPlaylistReady(a, liveId, playlistId, vkey, resumePos, playing, showInfo, infoTick, vtitle, vurl, vodKey, vodTitle, lastVodUrl)
                    }
                    return
                }
                // Another gate (an outage, a login problem, waiting) halted what is still attached:
                // play it again.
                if ((playing.value != null || vodKey.value != null) && a.player.exo.playbackState == androidx.media3.common.Player.STATE_IDLE) {
                    // The playing channel's own ids are passed, so it always matches itself and
                    // restarts from position 0. With no channel, both ids are null and the VOD
                    // branch runs.
                    afterPlaylistReady(a, playing.value?.id, playing.value?.playlistId, vodKey.value, 0L, playing, showInfo, infoTick, vodTitle.value, lastVodUrl.value, vodKey, vodTitle, lastVodUrl)
                    return
                }
                // Tuning by memory or policy happens only when nothing is attached and both
                // playlists and groups are loaded.
                if (playing.value != null || vodKey.value != null || a.app.playlists.isEmpty() || a.app.groups.isEmpty()) return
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
                    a,
                    isTv,
                )
            }
            else -> {
                // Any other gate halts playback; UpdateRequired and Deactivated also clear media and screen.
                Log.i("MDETV", "gate=${g::class.simpleName} halt playback")
                rootStopAttached(a, playing, recordingTitle)
                a.player.halt()
                a.app.reportPlaying(null)
                // Clearing playing and vodKey also keeps the attached-replay check in the None
                // branch from restarting anything later.
                if (g is Gate.UpdateRequired || g is Gate.Deactivated) {
                    playing.value = null
                    vodKey.value = null
                    vodTitle.value = null
                    lastVodUrl.value = null
                    screen.value = Screen.None
                }
            }
        }
    }
}
