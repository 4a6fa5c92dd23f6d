/*
 * While a live channel is buffering, waits the configured reconnect time, at least one second. It
 * then restarts the stream if it is still buffering on the same channel, the gate is None, and
 * stream_reconnect is "true".
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.medellin.mdetv.data.Channel

suspend fun reconnectLive(activity: MainActivity, playing: MutableState<Channel?>, buffering: MutableState<Boolean>, vodKey: MutableState<String?>) {
    val ch = playing.value ?: return; if (!buffering.value || vodKey.value != null) return
    val time = activity.app.settings.int("reconnect_time")
    delay(time.coerceAtLeast(1) * 1000L)
    if (buffering.value && playing.value == ch && activity.app.gate == Gate.None) {
        if (activity.app.settings.raw("stream_reconnect") == "true") rootPlayLive(activity, ch.streamUrl, ch.userAgent ?: activity.app.current?.userAgent)
    }
}
