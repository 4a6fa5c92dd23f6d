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
 * What the phone's Back does: the first that applies, in the order of [`PhoneBack$Action`], from what lies on top
 * (a dialog, the guide, a screen's own back, the next-episode prompt, a film) through the screens ([kind]) down to
 * home: back to the sports list, out of the full-screen picture, to the Live tab, and last the exit, which a first
 * Back at home arms and a second asks for.
 */
object PhoneBack {
    fun kind(s: Screen): `PhoneBack$ScreenKind` = when (s) {
        Screen.None, Screen.Menu -> `PhoneBack$ScreenKind`.None
        Screen.Search -> `PhoneBack$ScreenKind`.Search
        Screen.Sports -> `PhoneBack$ScreenKind`.Sports
        is Screen.Vod -> `PhoneBack$ScreenKind`.Vod
        is Screen.MovieDetails -> `PhoneBack$ScreenKind`.MovieDetails
        is Screen.SeriesDetails -> `PhoneBack$ScreenKind`.SeriesDetails
        Screen.Playlists -> `PhoneBack$ScreenKind`.Playlists
        Screen.Management -> `PhoneBack$ScreenKind`.Management
        Screen.Recordings -> `PhoneBack$ScreenKind`.Recordings
        else -> `PhoneBack$ScreenKind`.Reminders
    }

    fun action(
        choice: Boolean, screen: Screen, hookTook: Boolean, nextPrompt: Boolean, vod: Boolean, sportsLive: Boolean,
        full: Boolean, tab: `PhoneBack$Tab`, armed: Boolean,
    ): `PhoneBack$Action` = when {
        choice -> `PhoneBack$Action`.DismissChoice
        screen == Screen.Guide -> `PhoneBack$Action`.CancelExitToGuide
        hookTook -> `PhoneBack$Action`.ConsumeOverlay
        nextPrompt -> `PhoneBack$Action`.ClearNextPrompt
        vod -> `PhoneBack$Action`.ExitVod
        else -> when (kind(screen)) {
            `PhoneBack$ScreenKind`.MovieDetails -> `PhoneBack$Action`.PopMovieDetails
            `PhoneBack$ScreenKind`.SeriesDetails -> `PhoneBack$Action`.PopSeriesDetails
            `PhoneBack$ScreenKind`.Search -> `PhoneBack$Action`.PopSearch
            `PhoneBack$ScreenKind`.Sports -> `PhoneBack$Action`.PopSports
            `PhoneBack$ScreenKind`.Vod -> `PhoneBack$Action`.PopVod
            `PhoneBack$ScreenKind`.None -> when {
                sportsLive -> `PhoneBack$Action`.ExitSportsLive
                full -> `PhoneBack$Action`.ExitFullscreen
                tab != `PhoneBack$Tab`.Live -> `PhoneBack$Action`.TabToLive
                armed -> `PhoneBack$Action`.ShowExitPrompt
                else -> `PhoneBack$Action`.ArmExit
            }
            else -> `PhoneBack$Action`.PopSecondary
        }
    }
}
