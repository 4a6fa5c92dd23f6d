/*
 * Lists sports events from the live channels and the EPG, grouped under section headers; OK on an
 * event plays its channel when it has one. Two settings hold comma-separated hidden sets,
 * hide_sports_list and user_hidden_sports. Each set is parsed by SportFilter.hiddenSet before
 * sportEvents filters the events. The list is rebuilt only when the groups, the EPG version or
 * either setting changes. The Sections row opens a Choice whose entries rewrite
 * user_hidden_sports, which changes a remember key and rebuilds the list. Focus goes to the first
 * event, or to Sections when there are none, whenever no dialog is open.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.SportFilter
import tv.medellin.mdetv.data.sportEvents

/**
 * Sports events by section, in section order; OK plays the event's channel. Sections offers each
 * hideable section to hide or show (user_hidden_sports).
 */
@Composable
fun SportsScreen(app: MdetvApp, onPlay: (Channel) -> Unit) {
    // Read on every composition but only used when the remembered list is rebuilt, so LIVE marks
    // reflect the time of the last rebuild.
    val now = System.currentTimeMillis()
    // Raw strings serve as remember keys, so any edit to either setting rebuilds the events.
    val hidden = app.settings.raw("hide_sports_list")
    val userHidden = app.settings.raw("user_hidden_sports")
    val events = remember(app.groups, app.epgVersion, hidden, userHidden) {
        sportEvents(app.liveChannels(), app.epg, SportFilter.hiddenSet(hidden, null), SportFilter.hiddenSet(userHidden, null), now)
    }
    val first = remember { FocusRequester() }
    val sectionsFocus = remember { FocusRequester() }
    var picking by remember { mutableStateOf(false) }
    val ampm = app.settings.bool("normal_clock")
    Column(Modifier.fillMaxSize().background(C.current.bg).padding(28.dp)) {
        Header("Sports", if (events.isEmpty()) "No sports events in the guide right now" else "${events.size} events")
        FocusRow(Modifier.focusRequester(sectionsFocus), onClick = { picking = true }) { Body("Sections", size = 17) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // groupBy keeps the order in which sections first appear, so sections follow the order
            // sportEvents returns.
            events.groupBy { it.section }.forEach { (section, list) ->
                item(key = "s:$section") { Column(Modifier.padding(top = 10.dp, bottom = 4.dp)) { Eyebrow(SportFilter.label(section)) } }
                // Header keys carry an "s:" prefix; event keys join section, start and title with
                // "|".
                items(list, key = { "${it.section}|${it.start}|${it.title}" }) { ev ->
                    FocusRow(
                        if (ev === events.first()) Modifier.focusRequester(first) else Modifier,
                        onClick = { ev.channel?.let(onPlay) }, fillWidth = true,
                    ) {
                        Column {
                            // A live event shows LIVE in place of its start time.
                            Body((if (ev.live) "LIVE  ·  " else Fmt.hm(ev.start, ampm) + "  ·  ") + ev.title, size = 17)
                            Body(ev.outlets, dim = true, size = 14)
                        }
                    }
                }
            }
        }
    }
    if (picking) {
        // Parsed again from the raw setting, so each toggle works on what is stored now.
        val userSet = SportFilter.hiddenSet(userHidden, null)
        Choice("Sections", "Hide or show a section", SportFilter.hideToggles.map { name ->
            val off = SportFilter.isUserHidden(name, userSet)
            (if (off) "Show $name" else "Hide $name") to {
                // Showing drops every entry equal to the name ignoring case; hiding adds the name.
                // The set is written back joined by commas.
                app.settings.setRaw("user_hidden_sports", (if (off) userSet.filterNot { it.equals(name, true) } else userSet + name).joinToString(","))
            }
        }) { picking = false }
    }
    // With no events there is no first row to focus, so Sections takes its place.
    val home = if (events.isNotEmpty()) first else sectionsFocus
    // Runs again when events appear or vanish and when the dialog closes; runCatching absorbs the
    // throw when the requester is not yet attached.
    LaunchedEffect(events.isNotEmpty(), picking) { if (!picking) runCatching { home.requestFocus() } }
    // Only while no dialog is open, so the refocus cannot pull focus out of the Choice.
    if (!picking) RefocusAfterSupportBar(home)
}
