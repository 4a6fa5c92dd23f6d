/*
 * Shows four live channels in a two-by-two grid, each pane backed by a TilePlayer in the shared
 * tiles list, with sound only from the pane at mvAudio. The panes list drives everything: it is
 * seeded from assignedMv and written back to it, and an effect keyed on panes and the audio index
 * loads and mutes each tile. A half-second loop copies each player's playbackState into states for
 * the pane captions. pick selects which overlay is shown (menu, presets or channel picker), and
 * confirm holds a channel awaiting the shared-line warning before setPane assigns it.
 */
package tv.medellin.mdetv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.io.File
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.MultiviewPreset
import tv.medellin.mdetv.data.MultiviewPresets
import tv.medellin.mdetv.ui.Body
import tv.medellin.mdetv.ui.C
import tv.medellin.mdetv.ui.Choice
import tv.medellin.mdetv.ui.FocusRow
import tv.medellin.mdetv.ui.Header
import tv.medellin.mdetv.ui.MvPick
import tv.medellin.mdetv.ui.TilePlayer
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import tv.medellin.mdetv.ui.Title

/**
 * Four live channels at once, each pane a [TilePlayer]; the audio pane plays sound. OK on a pane
 * picks its channel, menu (or a long OK) opens the multiview menu. A kiosk push is locked.
 */
@Composable
fun MultiviewScreen(
    activity: MainActivity, assignedMv: MutableState<List<Channel?>?>, kiosk: Boolean, mvAudio: MutableIntState,
    tiles: SnapshotStateList<TilePlayer?>, onLeave: () -> Unit,
) {
    val app = activity.app
    // Always exactly four entries: getOrNull turns a short or null assignment into empty panes.
    val panes = remember { mutableStateOf(List(4) { i -> assignedMv.value?.getOrNull(i) }) }
    // A new assignment, such as a kiosk push, replaces the panes; a null assignment leaves them
    // unchanged.
    LaunchedEffect(assignedMv.value) { assignedMv.value?.let { a -> panes.value = List(4) { i -> a.getOrNull(i) } } }
    // Every pane change is mirrored to assignedMv so the caller sees the current layout.
    LaunchedEffect(panes.value) { assignedMv.value = panes.value }
    val paneIdx = remember { mutableIntStateOf(0) }
    val pick = remember { mutableStateOf<MvPick>(MvPick.None) }
    var confirm by remember { mutableStateOf<Channel?>(null) }
    val presets = remember { MultiviewPresets(File(app.filesDir, "multiview-presets.json")) }
    // Starts as four idle states until the polling loop fills them in.
    val states = remember { mutableStateOf(List(4) { Player.STATE_IDLE }) }
    // Attached only to the pane at paneIdx, so requesting it focuses the last selected pane.
    val first = remember { FocusRequester() }

    // Each pane's tile loads its channel; only the audio pane is unmuted.
    LaunchedEffect(panes.value, mvAudio.intValue) {
        // Grows the shared list to four slots so tiles[i] is valid; existing tiles are reused
        // rather than recreated.
        while (tiles.size < 4) tiles.add(null)
        panes.value.forEachIndexed { i, ch ->
            val tile = tiles[i] ?: TilePlayer(activity, app.http).also { tiles[i] = it }
            // Clearing loadedUrl makes any later channel in this pane count as a new load.
            if (ch == null) { tile.exo.stop(); tile.loadedUrl = null; return@forEachIndexed }
            // The channel's own user agent wins over the current playlist's.
            val ua = ch.userAgent ?: app.current?.userAgent
            // This effect also reruns when only mvAudio changes; the loaded fields are refreshed
            // and the stream prepared only when needsLoad returns true, otherwise the tile just
            // gets its volume set below.
            if (tile.needsLoad(ch.streamUrl, ua, tile.preferHls)) {
                tile.loadedUrl = ch.streamUrl.trim()
                // A missing or blank agent falls back to "MDETV/1.0", so loadedUa is never null
                // after this line.
                tile.loadedUa = ua?.takeIf { it.isNotBlank() } ?: "MDETV/1.0"
                // HLS is forced when the tile prefers it or the URL contains m3u8 in any letter
                // case.
                tile.loadedForceHls = tile.preferHls || ch.streamUrl.contains("m3u8", ignoreCase = true)
                tile.ua = tile.loadedUa!!
                // A live channel joins at its default position, the live edge.
                tile.exo.setMediaItem(MediaItem.fromUri(ch.streamUrl), androidx.media3.common.C.TIME_UNSET)
                tile.exo.prepare()
                tile.exo.playWhenReady = true
            }
            // With mvAudio at 2, panes 0, 1 and 3 get volume 0 and pane 2 gets volume 1.
            tile.muted = i != mvAudio.intValue
            tile.exo.volume = if (tile.muted) 0f else 1f
        }
    }
    // Leaving releases the tile players (RootDisposableEffect's tile branch).
    DisposableEffect(Unit) { RootDisposableEffect(10, tiles) }
    // The panes show their players' states.
    LaunchedEffect(Unit) {
        while (true) {
            // A slot without a tile reads as idle.
            states.value = List(4) { i -> tiles.getOrNull(i)?.exo?.playbackState ?: Player.STATE_IDLE }
            kotlinx.coroutines.delay(500)
        }
    }

    // If another pane already uses the same playlist, the warning setting is on and that playlist
    // sets no maxConnections, the channel is parked in confirm for the dialog; otherwise it goes
    // straight to setPane.
    fun choose(ch: Channel) {
        val others = panes.value.filterIndexed { i, c -> i != paneIdx.intValue && c?.playlistId == ch.playlistId }
        if (confirm == null && others.isNotEmpty() && app.settings.bool("mdetv_conn_warn") &&
            app.playlists.find { it.id == ch.playlistId }?.maxConnections == null) { confirm = ch; return }
        setPane(app, panes, paneIdx, pick, ch)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            for (row in 0..1) Row(Modifier.weight(1f).fillMaxWidth()) {
                for (col in 0..1) {
                    // Row-major order: top row is panes 0 and 1, bottom row is panes 2 and 3.
                    val i = row * 2 + col
                    val ch = panes.value[i]
                    var focused by remember { mutableStateOf(false) }
                    // Focusing a pane makes it the selected one; clicking it opens the picker for
                    // that pane unless in kiosk mode.
                    Box(
                        Modifier.weight(1f).fillMaxHeight().padding(4.dp)
                            .then(if (i == paneIdx.intValue) Modifier.focusRequester(first) else Modifier)
                            .onFocusChanged { focused = it.isFocused; if (it.isFocused) paneIdx.intValue = i }
                            .onPreviewKeyEvent { ev ->
                                val menu = ev.androidKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MENU || (ev.key == Key.DirectionCenter && ev.androidLong())
                                // Only a menu key-down outside kiosk mode is consumed, so a plain
                                // OK still reaches clickable.
                                if (!kiosk && ev.type == KeyEventType.KeyDown && menu) { pick.value = MvPick.Menu; true } else false
                            }
                            .clickable { if (!kiosk) { paneIdx.intValue = i; pick.value = MvPick.Picker } }
                            .background(C.current.surface)
                            .border(3.dp, if (focused) C.current.brandHi else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The PlayerView is bound to the tile's player on each update; a slot with
                        // no tile yet shows only the captions.
                        tiles.getOrNull(i)?.let { tile -> AndroidView(::PlayerView, Modifier.fillMaxSize()) { it.player = tile.exo } }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The ♪ marks the pane whose sound is heard.
                            Title((if (i == mvAudio.intValue) "♪ " else "") + (ch?.name ?: "Empty pane"), 20)
                            Body(
                                when {
                                    // In kiosk mode an empty pane shows no prompt, since picking
                                    // is locked.
                                    ch == null -> if (kiosk) "" else "OK to pick a channel"
                                    states.value[i] == Player.STATE_READY -> "Playing"
                                    states.value[i] == Player.STATE_BUFFERING -> "Loading…"
                                    else -> "Not playing"
                                },
                                dim = true, size = 14,
                            )
                        }
                    }
                }
            }
        }
        when (pick.value) {
            MvPick.Menu -> Choice("Multiview", "Pane ${paneIdx.intValue + 1}", listOf(
                "Pick a channel" to { pick.value = MvPick.Picker },
                "Sound from this pane" to { mvAudio.intValue = paneIdx.intValue; pick.value = MvPick.None },
                "Presets" to { pick.value = MvPick.Presets },
                "Save as preset" to {
                    // The name follows the saved count: with two presets saved, this one becomes
                    // "Preset 3"; empty panes are stored as empty ids.
                    presets.save(MultiviewPreset("Preset ${presets.list().size + 1}", panes.value.map { it?.id.orEmpty() }))
                    app.setToast("Preset saved"); pick.value = MvPick.None
                },
                "Leave multiview" to { pick.value = MvPick.None; onLeave() },
            )) { pick.value = MvPick.None }
            MvPick.Presets -> Choice("Presets", null, presets.list().map { p ->
                p.name to {
                    // Ids are resolved against the current live channels; an empty id or one no
                    // longer present leaves that pane empty.
                    val byId = app.liveChannels().associateBy { it.id }
                    // Assigning panes here reloads the tiles and writes the layout back to
                    // assignedMv through the effects above.
                    panes.value = List(4) { i -> p.panes.getOrNull(i)?.let { byId[it] } }
                    pick.value = MvPick.None
                }
            } + ("Cancel" to { pick.value = MvPick.None })) { pick.value = MvPick.None }
            // The picker covers the left 420dp; Back closes it and is consumed.
            MvPick.Picker -> Column(
                Modifier.width(420.dp).fillMaxHeight().background(C.current.bg).padding(16.dp)
                    .onPreviewKeyEvent { ev -> (ev.key == Key.Back && ev.type == KeyEventType.KeyDown).also { if (it) pick.value = MvPick.None } },
            ) {
                Header("Pane ${paneIdx.intValue + 1}", "Pick a channel")
                val pickFocus = remember { FocusRequester() }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The first channel in the list carries pickFocus so the picker opens focused
                    // on it.
                    items(app.liveChannels(), key = { it.id }) { ch ->
                        FocusRow(
                            if (ch === app.liveChannels().first()) Modifier.focusRequester(pickFocus) else Modifier,
                            onClick = { choose(ch) }, fillWidth = true,
                        ) { Body("${ch.number}  ${ch.name}") }
                    }
                }
                // runCatching guards against requestFocus throwing when no row holds the
                // requester, as with an empty channel list.
                LaunchedEffect(Unit) { runCatching { pickFocus.requestFocus() } }
                tv.medellin.mdetv.ui.RefocusAfterSupportBar(pickFocus)
            }
            else -> {}
        }
        // Continue and "Don't warn me again" both assign the parked channel and clear confirm; the
        // latter also turns off the setting that choose checks.
        confirm?.let { ch ->
            Choice("This line may buffer", "Another pane already streams from it.", listOf(
                "Continue" to { setPane(app, panes, paneIdx, pick, ch); confirm = null },
                "Don't warn me again" to { app.settings.setRaw("mdetv_conn_warn", "false"); setPane(app, panes, paneIdx, pick, ch); confirm = null },
                "Cancel" to { confirm = null },
            )) { confirm = null }
        }
    }
    // When every overlay closes, focus returns to the selected pane.
    LaunchedEffect(pick.value) { if (pick.value == MvPick.None) runCatching { first.requestFocus() } }
    if (pick.value == MvPick.None) tv.medellin.mdetv.ui.RefocusAfterSupportBar(first)
}

/**
 * Long press is read from the underlying Android key event.
 */
private fun androidx.compose.ui.input.key.KeyEvent.androidLong(): Boolean = androidKeyEvent.isLongPress
