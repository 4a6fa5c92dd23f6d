package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.Screen
import tv.medellin.mdetv.data.Channel

/**
 * The phone's home: the picture on top (a tap fills the screen with it), then the [PhoneTab] tabs: the live
 * channels of a group ([catName], picked from the group chips), the favorites, and the settings. The channel
 * lists are touch rows (a tap plays, a long press opens the options).
 */
@Composable
fun PhoneHome(
    app: MdetvApp, playing: Channel?, tab: MutableState<Int>, catName: MutableState<String?>, full: MutableState<Boolean>,
    onPlay: (Channel) -> Unit, onOptions: (Channel) -> Unit, setBack: ((() -> Boolean)?) -> Unit, onSettings: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(C.current.bg)) {
        Box(
            Modifier.fillMaxWidth().then(if (full.value) Modifier.weight(1f) else Modifier.aspectRatio(16f / 9f))
                .background(Color.Black).clickable { full.value = !full.value }.padding(12.dp),
            contentAlignment = Alignment.BottomStart,
        ) { Text(playing?.let { "${it.number}  ·  ${it.name}" } ?: "", color = C.current.text, fontSize = 16.sp) }
        if (full.value) return@Column
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            for (t in PhoneTab.entries) Text(
                when (t) { PhoneTab.Live -> "Live TV"; PhoneTab.Favorites -> "Favorites"; PhoneTab.Settings -> "Settings" },
                Modifier.clickable { tab.value = t.ordinal }.padding(10.dp),
                color = if (tab.value == t.ordinal) C.current.accent else C.current.dim, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        val now = System.currentTimeMillis()
        fun rows(list: List<Channel>): androidx.compose.foundation.lazy.LazyListScope.() -> Unit = {
            val row = LivePanelItem(list, app.epgVersion, playing, onOptions, onPlay, app, now)
            items(list.size) { i -> Box(Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) { row(i) } }
        }
        when (PhoneTab.entries[tab.value]) {
            PhoneTab.Live -> {
                val group = app.groups.firstOrNull { it.name == catName.value } ?: app.groups.firstOrNull()
                LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(app.groups) { g ->
                        Text(g.name, Modifier.background(if (g == group) C.current.brand else C.current.surface, RoundedCornerShape(16.dp))
                            .clickable { catName.value = g.name }.padding(horizontal = 14.dp, vertical = 8.dp), color = C.current.text, fontSize = 14.sp)
                    }
                }
                LazyColumn(Modifier.weight(1f), content = rows(group?.channels.orEmpty()))
            }
            PhoneTab.Favorites -> LazyColumn(Modifier.weight(1f), content = rows(app.liveChannels().filter { app.isFavorite(it) }))
            PhoneTab.Settings -> Box(Modifier.weight(1f)) { SettingsScreen(app, setBack, false, onSettings) }
        }
    }
}

/**
 * What the phone's Back does: the first that applies, in the order of [PhoneBackAction], from what lies on top
 * (a dialog, the guide, a screen's own back, the next-episode prompt, a film) through the screens ([kind]) down to
 * home: back to the sports list, out of the full-screen picture, to the Live tab, and last the exit, which a first
 * Back at home arms and a second asks for.
 */
object PhoneBack {
    fun kind(s: Screen): PhoneBackScreenKind = when (s) {
        Screen.None, Screen.Menu -> PhoneBackScreenKind.None
        Screen.Search -> PhoneBackScreenKind.Search
        Screen.Sports -> PhoneBackScreenKind.Sports
        is Screen.Vod -> PhoneBackScreenKind.Vod
        is Screen.MovieDetails -> PhoneBackScreenKind.MovieDetails
        is Screen.SeriesDetails -> PhoneBackScreenKind.SeriesDetails
        Screen.Playlists -> PhoneBackScreenKind.Playlists
        Screen.Management -> PhoneBackScreenKind.Management
        Screen.Recordings -> PhoneBackScreenKind.Recordings
        else -> PhoneBackScreenKind.Reminders
    }

    fun action(
        choice: Boolean, screen: Screen, hookTook: Boolean, nextPrompt: Boolean, vod: Boolean, sportsLive: Boolean,
        full: Boolean, tab: PhoneBackTab, armed: Boolean,
    ): PhoneBackAction = when {
        choice -> PhoneBackAction.DismissChoice
        screen == Screen.Guide -> PhoneBackAction.CancelExitToGuide
        hookTook -> PhoneBackAction.ConsumeOverlay
        nextPrompt -> PhoneBackAction.ClearNextPrompt
        vod -> PhoneBackAction.ExitVod
        else -> when (kind(screen)) {
            PhoneBackScreenKind.MovieDetails -> PhoneBackAction.PopMovieDetails
            PhoneBackScreenKind.SeriesDetails -> PhoneBackAction.PopSeriesDetails
            PhoneBackScreenKind.Search -> PhoneBackAction.PopSearch
            PhoneBackScreenKind.Sports -> PhoneBackAction.PopSports
            PhoneBackScreenKind.Vod -> PhoneBackAction.PopVod
            PhoneBackScreenKind.None -> when {
                sportsLive -> PhoneBackAction.ExitSportsLive
                full -> PhoneBackAction.ExitFullscreen
                tab != PhoneBackTab.Live -> PhoneBackAction.TabToLive
                armed -> PhoneBackAction.ShowExitPrompt
                else -> PhoneBackAction.ArmExit
            }
            else -> PhoneBackAction.PopSecondary
        }
    }
}
