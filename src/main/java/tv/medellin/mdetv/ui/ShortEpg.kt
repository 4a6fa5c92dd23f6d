package tv.medellin.mdetv.ui

import kotlinx.coroutines.launch
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.XtreamClient

/** Fetches the Xtream short EPG of [channels] that have none yet; the guide redraws once they land. */
fun ensureShortEpg(app: MdetvApp, xt: Playlist, channels: List<Channel>) {
    val client = XtreamClient(app.http, xt)
    var got = false
    for (ch in channels) {
        if (ch.id in app.epg.shortFetched) continue
        val list = runCatching { client.shortEpg(ch) }.getOrNull() ?: continue
        app.epg.putShort(ch, list)
        got = got || list.isNotEmpty()
    }
    if (got) app.scope.launch { app.epgVersion++ }
}
