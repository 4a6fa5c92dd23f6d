package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import java.util.Date
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.sorted

/** Playlist list with an update action and a per-playlist options dialog. */
@Composable
fun PlaylistsScreen(app: MdetvApp, onPicked: (Playlist, Boolean) -> Unit, onDone: () -> Unit) {
    var opened by remember { mutableStateOf<Playlist?>(null) }
    val entries = buildList {
        add(MenuEntry("Update Playlists", onClick = { app.updatePlaylists(onPicked) }))
        val playlists = app.playlists
        for (p in playlists.sorted(playlists)) {
            val last = app.lastSuccessMs(p)
            // The ▶ marker matches the current playlist by id. A tap opens the options dialog, and
            // a long press picks without forcing, while the dialog's Force Update passes true.
            add(MenuEntry((if (p.id == app.current?.id) "▶ " else "") + app.playlistDisplayName(p),
                onClick = { opened = p },
                onLongPress = { onPicked(p, false) },
                description = if (last == null) "Not downloaded yet" else "Updated ${Fmt.sync().let { Fmt.dateTimeF.format(Date(last)) }}"))
        }
        // With no playlists, the Update entry still comes first and the placeholder entry calls
        // onDone.
        if (app.playlists.isEmpty()) add(MenuEntry("No playlists yet — your provider will add them", onClick = onDone))
    }
    Drawer(entries, null)
    // The dialog shows while a playlist is opened, and dismissing it clears that.
    opened?.let { p ->
        Choice(app.playlistDisplayName(p), "Playlist",
            listOf("Force Update" to { onPicked(p, true) }),
            onDismiss = { opened = null })
    }
}

/**
 * Recents panel drawn as a left-side gradient drawer listing recently
 * watched channels; takes initial focus on its first row.
 */
@Composable
fun RecentPanel(
    app: MdetvApp,
    channel: Channel?,
    onPlay: (Channel) -> Unit,
    onOptions: (Channel) -> Unit,
) {
    // The id map is rebuilt only when app.groups changes, not on every recomposition.
    val byId = remember(app.groups) { app.liveChannels().associateBy { it.id } }
    val recents = app.library.d.recent.toList()
    // Snapshotting recent into a list makes it a remember key, so the rows rebuild when recents
    // change; ids with no live channel are dropped.
    val list = remember(recents, app.groups) { app.library.d.recent.mapNotNull { byId[it] } }
    // Passed to each row so the rows recompose when epgVersion changes.
    val tick = app.epgVersion
    // Read once per composition so every row's now-text uses the same instant.
    val now = System.currentTimeMillis()
    val firstFocus = remember { FocusRequester() }
    val bg = C.current.bg
    // The fade runs from solid bg through 92% to transparent, so the right side stays see-through.
    val fadeColor = bg.copy(alpha = 0.92f)
    Row(Modifier.fillMaxSize()
        .background(Brush.horizontalGradient(
            listOf(bg, fadeColor, Color.Transparent)))
        .padding(24.dp)) {
        Column(
            Modifier.width(560.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header("Recent channels", "${list.size} watched")
            if (list.isEmpty()) {
                Text("Channels you open will show up here.", color = C.current.dim, fontSize = 16.sp)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    itemsIndexed(list) { i, ch ->
                        ChannelRow(ch, ch.id == channel?.id, app.isFavorite(ch), app.nowText(ch, now), tick,
                            onPlay, { onOptions(ch) },
                            onFav = { app.toggleFavorite(ch.id) },
                            modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                    }
                }
            }
        }
    }
    // Keyed on the list so focus moves to the first row once it fills in;
    // while no row holds the requester the request is simply ignored.
    LaunchedEffect(list) {
        runCatching { firstFocus.requestFocus() }
    }
}
