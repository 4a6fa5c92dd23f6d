package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

import tv.medellin.mdetv.data.Channel

// If the error is still current, the same channel is playing and the player
    // has not come back, tell the user and check for an outage.
internal suspend fun playerErrorDropped(
    epoch: Int,
    channel: Channel?,
    activity: MainActivity,
    errorEpoch: MutableIntState,
    playing: MutableState<Channel?>,
) {
        // A fixed four-second grace lets the player recover before the user is told.
        delay(4000)
        if (errorEpoch.intValue != epoch) return
        // A null channel means nothing live was playing, so nothing dropped.
        if (playing.value != channel || channel == null) return
        if (playerAlive(activity)) return
        activity.app.setToast("This channel dropped. Try again.")
        activity.app.checkOutage()
    }
