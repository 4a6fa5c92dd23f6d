package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel

// Lays out the live TV group list beside the channel list and keeps the selected group in step.
@Composable
fun LivePanel(app: MdetvApp, channel: Channel?, onPlay: (Channel) -> Unit, onOptions: (Channel) -> Unit) {
    val groups = app.groups
    // The initial group comes from the channel being played. The remember has no key, so later
    // channel changes are picked up by the effect below, not here.
    var groupIndex by remember { mutableIntStateOf(restore(null, channel?.id, groups).groupIndex) }

    // Follow the group that holds the current channel once groups are loaded
    LaunchedEffect(channel?.id, groups.isNotEmpty()) {
        // Keyed on isNotEmpty() rather than on groups, so this reruns when groups first load but
        // not when a loaded list changes. A new channel also replaces any group the user picked by
        // hand.
        val restored = restore(null, channel?.id, groups)
        groupIndex = restored.groupIndex
    }

    val epgVersion = app.epgVersion
    // Read once per recomposition, so the time passed to the channel rows does not advance on its
    // own.
    val nowMs = System.currentTimeMillis()
    // Focus is requested only once, after the first composition, so the guide items have attached
    // this requester by then.
    val programisFocus = remember { FocusRequester() }

    Row(
            modifier = Modifier
            .fillMaxSize()
            .background(
                    Brush.horizontalGradient(
                            listOf(C.current.bg, C.current.bg.copy(alpha = 0.92f), Color.Transparent)
                    )
            )
            .padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        // Left guide pane
        Column(
                modifier = Modifier
            .width(300.dp)
            .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Header(
                    title = "Live TV",
                    sub = app.playlistDisplayName(app.current).takeIf { app.current != null }.orEmpty()
            )
            LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    content = guideItems(groups, programisFocus, groupIndex) { groupIndex = it }
            )
        }

        Box(Modifier.width(16.dp))

        // Channel list pane
        val channels = groups.getOrNull(groupIndex)?.channels.orEmpty()
        // An out-of-range groupIndex shows an empty channel list instead of failing.
        LazyColumn(
                Modifier.width(560.dp).fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content =
        channelItems(
        channels = channels,
        epgVersion = epgVersion,
        nowMs = nowMs,
        onPlay = onPlay,
        onOptions = onOptions,
        app = app,
        selected = channel
        )
        )
    }

    // Give the guide pane focus on first composition
    LaunchedEffect(Unit) { programisFocus.requestFocus() }
}
