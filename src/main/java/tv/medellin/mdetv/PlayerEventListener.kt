/*
 * Feeds player events into shared Compose state. Each time playback starts or reaches ready, the
 * error count resets and an epoch counter goes up. When a VOD item ends, it is saved, marked
 * watched in the library history, and the next episode may be offered. Failures on live channels
 * trigger delayed retries that wait longer each time. Each retry records the epoch when it is
 * scheduled and gives up if that epoch has moved on or the channel has changed.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlinx.coroutines.launch
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.WatchEntry

class PlayerEventListener(
    private val activity: MainActivity,
    errorsState: MutableIntState,
    playingState: MutableState<Channel?>,
    private val vodKeyState: MutableState<String?>,
    errorEpochState: MutableIntState,
    bufferingState: MutableState<Boolean>,
    private val vodTitleState: MutableState<String?>,
    private val nextEpisodesState: MutableState<Pair<Series, List<Episode>>?>,
    currentEpisodeState: MutableState<Episode?>,
    nextPromptState: MutableState<Episode?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Raising the epoch voids every retry coroutine scheduled before this point, because each
        // one compares the epoch it recorded with the current one.
        if (isPlaying) { errors = 0; errorEpoch++ }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) { errors = 0; errorEpoch++ }
        // Only STATE_ENDED goes further; every other state stops after the buffering and error
        // updates.
        if (playbackState != Player.STATE_ENDED) return
        if (vodKey != null) {
            activity.saveVod(vodKeyState, vodTitleState, nextEpisodesState)
            // Mark the finished item as watched in the library history.
            vodKey?.let { k ->
                val library = activity.app.library
                val entry = library.data.history.getOrPut(k) { WatchEntry(k) }
                entry.state = "watched"
                entry.positionSec = 0.0
                entry.lastWatched = System.currentTimeMillis()
                library.save()
            }
            nextEpisodes?.let { (_, eps) ->
                val next = eps.dropWhile { it.id != currentEpisode?.id }.drop(1).firstOrNull()
                if (next != null && activity.app.settings.raw("DISABLE_NEXT_EPISODE") != "true") nextPrompt = next
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Behind live edges aren't fatal: snap back and resume.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // The live-edge recovery runs only when the gate is None; the error still returns
            // early either way.
            if (activity.app.gate == Gate.None) {
                with(activity.player) {
                    // Seeking to TIME_UNSET moves to the item's default position, which for a live
                    // stream is the live edge.
                    exo.seekTo(exo.currentMediaItemIndex, androidx.media3.common.C.TIME_UNSET)
                    exo.prepare()
                    exo.playWhenReady = true
                }
            }
            return
        }
        // Only count errors when the player isn't already playing or ready.
        if (activity.player.exo.let { it.playbackState == Player.STATE_READY || it.isPlaying }) return
        errors++
        val ch = playing
        val vk = vodKey
        val ep = errorEpoch
        // The first error waits 400 ms, the second 800 ms, and the third and later 1600 ms.
        val retryDelay = when (errors) {
            1 -> 400L
            2 -> 800L
            else -> 1600L
        }

        // This path covers live playback only. Past three errors, a retry happens only if
        // stream_reconnect is "true".
        if (ch != null && vk == null && (errors <= 3 || activity.app.settings.raw("stream_reconnect") == "true")) {
            activity.app.scope.launch {
                kotlinx.coroutines.delay(retryDelay)
                if (errorEpoch == ep && playing == ch && !activity.player.exo.isPlaying) {
                    // Looking the channel up again by id picks up a changed URL or user agent from
                    // the library.
                    val fresh = activity.app.library.channels.find { it.id == ch.id } ?: ch
                    rootPlayLive(activity, fresh.streamUrl, fresh.userAgent ?: activity.app.current?.userAgent)
                }
            }
        }

        // Past three errors, playing is reassigned to the library's copy of the channel, as long
        // as nothing has recovered meanwhile.
        if (errors > 3) {
            activity.app.scope.launch {
                if (errorEpoch == ep && playing == ch && !activity.player.exo.isPlaying) {
                    ch?.let { failed ->
                        playing = activity.app.library.channels.find { it.id == failed.id } ?: failed
                    }
                }
            }
        }
    }

    /**
     * Each property reads and writes the state object passed in, so the caller sees every change.
     */
    private var errors by errorsState
    private var errorEpoch by errorEpochState
    private var playing by playingState
    private var vodKey by vodKeyState
    private var buffering by bufferingState
    private var nextEpisodes by nextEpisodesState
    private var currentEpisode by currentEpisodeState
    private var nextPrompt by nextPromptState

}
