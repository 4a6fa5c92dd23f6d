package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

import tv.medellin.mdetv.data.Channel

// After the backoff, restart the live stream only if this error is still the
    // current one, the same channel is playing, no gate is up and the player is dead.
internal suspend fun playerErrorRetry(
    backoff: Long,
    epoch: Int,
    channel: Channel,
    activity: MainActivity,
    errorEpoch: MutableIntState,
    playing: MutableState<Channel?>,
) {
        delay(backoff)
        // A newer error has bumped the epoch and owns its own retry, so this one stands down.
        if (errorEpoch.intValue != epoch) return
        if (playing.value != channel) return
        if (activity.app.gate != Gate.None) return
        // Recovered during the backoff; restarting now would interrupt it.
        if (playerAlive(activity)) return
        // The channel's own user agent wins over the current source's.
        rootPlayLive(activity, channel.streamUrl, channel.userAgent ?: activity.app.current?.userAgent)
    }
