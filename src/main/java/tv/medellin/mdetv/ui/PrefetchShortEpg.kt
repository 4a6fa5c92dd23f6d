/*
 * Waits 500 ms, then, for Xtream playlists only, queues a short-EPG fetch on the IO dispatcher for
 * channels near the focused row that have no resolved guide and were not fetched yet.
 */
package tv.medellin.mdetv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.PlaylistType

/** Prefetch short EPG around the focused row. */
internal suspend fun prefetchShortEpg(app: MdetvApp, channels: List<Channel>, row: androidx.compose.runtime.IntState) {
    delay(500)
    // The scan starts three rows above the focus and covers ten channels: row 5 scans channels 2
    // to 11, and row 1 scans 0 to 9.
    val lo = (row.intValue - 3).coerceAtLeast(0)
    val xt = app.current?.takeIf { it.type == PlaylistType.XTREAM } ?: return
    val need = channels.drop(lo).take(10)
        .filter { app.epg.resolve(it) == null && it.id !in app.epg.shortFetched }.take(12)
    if (need.isNotEmpty()) app.scope.launch(Dispatchers.IO) { ensureShortEpg(app, xt, need) }
}
