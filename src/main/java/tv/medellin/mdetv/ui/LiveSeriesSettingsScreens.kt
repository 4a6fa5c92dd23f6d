/*
 * Builds the Compose screens for live TV, reminders, a series and settings. The live panel shares
 * its selected-group index with the guide list, and the channel list shows that group's channels.
 * The reminders and series screens read their data from the app, pick a row to focus once data
 * arrives, and rebuild when a counter or key changes. Settings parses a JSON catalog from assets,
 * keeps only allowed items and screens, and shows one level at a time: the option list, the About
 * page, an open category or the category list. Back handlers and focus requesters step back
 * through those levels and return focus to the row that was opened.
 */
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.focusRequester
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.medellin.mdetv.data.DiskTimeshift
import tv.medellin.mdetv.data.XtreamJson

// Lays out the live TV group list beside the channel list and keeps the selected group in step.
@Composable
fun LivePanel(app: MdetvApp, channel: Channel?, onPlay: (Channel) -> Unit, onOptions: (Channel) -> Unit) {
    // The guide and the channel list both read the index through giState, so a change made by the
    // guide reaches the channel pane on the next recomposition.
    val groups = app.groups
    // The starting group comes from restore's groupIndex for the current channel's id, worked out
    // once and kept across recompositions.
    val giState = remember { mutableIntStateOf(restore(null, channel?.id, groups).groupIndex) }
    var groupIndex by giState

    // Follow the group that holds the current channel once groups are loaded
    LaunchedEffect(channel?.id, groups.isNotEmpty()) {
        // The keys are the channel id and whether groups exist, so the index is set again when the
        // channel changes or when groups go from empty to loaded. Other changes to the group list
        // do not reset it.
        groupIndex = restore(null, channel?.id, groups).groupIndex
    }

    val epgVersion = app.epgVersion
    // The time is read once per composition and passed into the channel rows. It does not move
    // forward on its own between recompositions.
    val nowMs = System.currentTimeMillis()
    // Focus is requested only once, after the first composition, so the guide items have attached
    // this requester by then; with no groups nothing holds it and focus stays on the root.
    val guideFocus = remember { FocusRequester() }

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
                    content = guideItems(groups, guideFocus, giState)
            )
        }

        Box(Modifier.width(16.dp))

        // Channel list pane
        val channels = groups.getOrNull(groupIndex)?.channels.orEmpty()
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
    LaunchedEffect(Unit) { FocusLivePanelFirst(guideFocus) }
    // A row's options dialog covers the panel, which takes the keys back once it closes.
    RefocusAfterSupportBar(guideFocus, dialogOpen())
}

/**
 * Shows reminders in start-time order and passes the list, the first-row requester and the version
 * counter to IndexedItemLambda, which builds each row.
 */
@Composable
fun RemindersScreen(app: MdetvApp, onDone: () -> Unit) {
    // Bumped after a reminder is cancelled so the sorted list is rebuilt.
    val version = remember { mutableIntStateOf(0) }
    val reminders = remember(version.intValue) {
        val store = app.reminders
        // The sorted copy is made while holding the store's gate. Later changes to the store are
        // not seen until version changes and this block runs again.
        synchronized(store.gate) { store.items.sortedBy { it.startMs } }
    }
    val firstFocus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(C.scrim)) {
        Column(Modifier.fillMaxHeight().background(C.current.bg).padding(24.dp)) {
            Header("Guide", "Reminders")
            Body(
                "Notify me when a future show is about to start. When it pops up, WATCH tunes that channel. OK here cancels a reminder.",
                true
            )
            Gap(height = 12)
            if (reminders.isEmpty()) {
                Body("No reminders. In the live guide, press OK on a future programme.", true)
            } else {
                val row = IndexedItemLambda(reminders, firstFocus, app, version)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(reminders.size) { index -> row(this, index) }
                }
            }
        }
    }
    // Keyed on the list itself, so focus jumps back to the first row each time a cancel rebuilds
    // it. With no reminders no row holds firstFocus, so no request is made.
    LaunchedEffect(reminders) {
        if (reminders.isNotEmpty()) runCatching { firstFocus.requestFocus() }
    }
    RefocusAfterSupportBar(firstFocus)
}

/**
 * Loads the episodes of one series, then shows a continue row, season tabs and the episodes of the
 * chosen season. It registers a back handler that first leaves the episode list and moves focus
 * back to the season tabs.
 */
@Composable
fun SeriesScreen(
    app: MdetvApp,
    s: Series,
    setBack: (((() -> Boolean)?) -> Unit)?,
    onPlay: (Episode, List<Episode>) -> Unit
) {
    // Stays null until the load returns. Until then every list below is built from an empty list,
    // so no seasons or episodes are drawn.
    val episodes: MutableState<List<Episode>?> = remember { mutableStateOf(null) }
    LaunchedEffect(s.id) {
        // The effect is keyed on the series id, so opening another series loads its episodes
        // again.
        episodes.value = app.episodes(s)
    }
    // -1 means no season picked yet; the first season is shown then.
    val selectedSeason = remember { mutableIntStateOf(-1) }
    val inEpisodes = remember { mutableStateOf(false) }
    val seasonFocus = remember { FocusRequester() }
    // The handler is registered only once, but it reads inEpisodes.value when called, so it always
    // sees the current state. It returns true when it used the key and false otherwise, and
    // onDispose removes it.
    DisposableEffect(Unit) {
        // Back from the episode list returns focus to the season row first.
        setBack?.invoke {
            if (inEpisodes.value) {
                inEpisodes.value = false
                runCatching { seasonFocus.requestFocus() }
                true
            } else {
                false
            }
        }
        onDispose { setBack?.invoke(null) }
    }
    // Going through a set drops repeats but keeps the order in which each season first appears:
    // seasons 1, 1, 2, 1 become 1, 2.
    val seasons = (episodes.value ?: emptyList()).map { it.season }.toMutableSet().toList()
    val all = episodes.value ?: emptyList()
    // Resume an episode in progress, else the first one not watched yet.
    val resume = all.firstOrNull {
        app.library.progress(it.key)?.state == "watching" &&
            (app.library.progress(it.key)?.positionSec ?: 0.0) > 5.0
    } ?: all.firstOrNull { app.library.progress(it.key)?.state != "watched" }
    val resumeFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(C.current.bg).padding(28.dp)) {
        Header("TV show", s.name)
        s.plot?.let { Body(it, true) }
        Gap(height = 12)
        if (resume != null) {
            FocusRow(
                modifier = Modifier.focusRequester(resumeFocus),
                onClick = { onPlay(resume, all) }
            ) {
                Body("Continue: " + resume.title, true)
            }
            Gap(height = 12)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(seasons.size) { index -> SeasonTabItem(seasons, index, seasonFocus, seasons, selectedSeason, inEpisodes) }
        }
        Gap(height = 12)
        val shown = all.filter {
            // The season is worked out again for each episode. With no tab picked (-1) the first
            // season is used, and with no seasons at all nothing is shown.
            val season = if (selectedSeason.intValue < 0) seasons.firstOrNull() else selectedSeason.intValue
            season != null && it.season == season
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(shown.size) { index -> SeriesEpisodeItem(shown, index, app, onPlay, all, inEpisodes) }
        }
    }
    // Runs again once episodes load and a continue row appears, so that row takes focus. If
    // nothing is left to resume, focus is not moved.
    LaunchedEffect(all, resume) {
        if (resume != null) runCatching { resumeFocus.requestFocus() }
    }
    // Focus returns to the continue row when there is one, else to the season tabs.
    RefocusAfterSupportBar(if (resume != null) resumeFocus else seasonFocus)
}

/**
 * Screen ids removed from the settings catalog after it is parsed.
 */
val HiddenPlayerScreens: Set<String> = setOf("buttons", "epg", "groups", "vod")

/**
 * Sections whose rows are removed from the playback screen.
 */
val HiddenPlayerPlaybackSections: Set<String> = setOf("Player", "Audio", "Behavior")

/**
 * Keys removed from the customization screen, along with every row in its Main menu section.
 */
val HiddenPlayerMainMenuKeys: Set<String> = setOf(
    "hide_sports",
    "hide_movies",
    "hide_series",
    "hide_vod_series",
    "hide_multiview",
    "hide_colors",
    "hide_record_logo",
)

/**
 * Only catalog items whose key is listed here survive parsing. An item is still dropped if its key
 * is missing from this set, even when the catalog has it.
 */
val Implemented: Set<String> = setOf(
    "locale",
    "default_app_theme",
    "always_show_cc",
    "default_cc_language",
    "subtitles_font_size",
    "subtitles_background",
    "subtitles_font_color",
    "on_playlist",
    "play_last_fullscreen",
    "startup_boot",
    "popup_hide_interval",
    "normal_clock",
    "mdetv_conn_warn",
    "action:management",
)

/**
 * Shows settings built from the catalog asset. State decides which one level is drawn, in this
 * order: the option list of a picked item, the About page, an open category, or the category list.
 * Saved values are read through app.settings and read again each time tick changes. A back handler
 * closes the option list first, then the open category.
 */
@Composable
fun SettingsScreen(
    app: MdetvApp,
    setBackHandler: ((() -> Boolean)?) -> Unit,
    isBoxTv: Boolean = false,
    onAction: (String) -> Unit,
) {
    val epoch = LocalI18nEpoch.current
    val ctx = LocalContext.current
    // storageFreeMb drives the disk TimeShift choices, so key off it
    val cat = remember(epoch, app.storageFreeMb) {
        val root = Json.parseToJsonElement(
            app.assets.open("settings_catalog.json").bufferedReader().readText()
        ).jsonArray
        // Each screen gets its items, plus a few changes by screen id. Screens named in
        // HiddenPlayerScreens are then dropped, and so is any screen left without items, except
        // About, whose items are emptied on purpose.
        root.map { s ->
            val o = s.jsonObject
            // The double-bang reads mean a catalog entry with no id, title, items, key, label or
            // kind throws while the screen is composed.
            val id = o["id"]!!.jsonPrimitive.content
            val title = o["title"]!!.jsonPrimitive.content
            // Each item is parsed, then dropped if its key is not in Implemented. The option
            // values listed in DroppedOptions for that key are then taken off its option list.
            val items = o["items"]!!.jsonArray.map { it.jsonObject }.map { item ->
                val key = item["key"]!!.jsonPrimitive.content
                CatItem(
                    key = key,
                    label = item["label"]!!.jsonPrimitive.content.let {
                        if (key == "startup_boot") "Start when the TV turns on" else it
                    },
                    kind = item["kind"]!!.jsonPrimitive.int,
                    help = (item["help"] as? JsonPrimitive)?.let {
                        // JsonNull is itself a JsonPrimitive, so this check turns a JSON null into
                        // a Kotlin null instead of the text "null".
                        if (it is JsonNull) null else it.content
                    },
                    options = (item["options"] as? JsonArray)?.map { option ->
                        option.jsonObject["value"]!!.jsonPrimitive.content to option.jsonObject["label"]!!.jsonPrimitive.content
                    } ?: emptyList(),
                    section = (item["section"] as? JsonPrimitive)?.let {
                        if (it is JsonNull) null else it.content
                    },
                )
            }.filter { it.key in Implemented }.map { it.copy(options = it.options.filter { opt -> opt.first !in DroppedOptions[it.key].orEmpty() }) }
                .map { item ->
                    if (item.key != "buffer_size") return@map item
                    // offer every 1h...48h choice, but drop hours storage can't hold.
                    // RAM (0h) choices stay.
                    val ramOpts = item.options.filter { DiskTimeshift.hoursFromSetting(it.first) == 0 }
                    val hourOpts = (1..48).map { "${it}h" }
                        .map { v ->
                            val hours = DiskTimeshift.hoursFromSetting(v)
                            v to (if (hours == 1) "1 hour on disk" else "$hours hours on disk")
                        }
                    val next = ramOpts + hourOpts
                    val free = app.storageFreeMb
                    if (free < 0) return@map item.copy(options = next)
                    val maxHours = DiskTimeshift.maxHours(free)
                    val kept = next.filter { DiskTimeshift.hoursFromSetting(it.first) <= maxHours }
                    item.copy(options = kept)
                }
            // add the connection-contention warning toggle under App behavior (Advanced).
            val screen = CatScreen(id, title, items)

            // The warning toggle is added to the advanced screen only if the catalog does not
            // already have it, so it is never listed twice.
            return@map if (id == "advanced" && screen.items.none { it.key == "mdetv_conn_warn" })
                screen.copy(items = screen.items + CatItem(
                    "mdetv_conn_warn",
                    "Warn if extra live streams may buffer",
                    0,
                    "Recording and Multiview each use a live connection. On: ask before starting if this line may fight and buffer. Off: Don't warn me again on this device.",
                    emptyList(),
                    "App behavior",
                ))
            else if (id == "customization") screen.copy(
                items = screen.items.filter { it.section != "Main menu" && it.key !in HiddenPlayerMainMenuKeys }
            )
            else if (id == "playback") screen.copy(
                items = screen.items.filter { it.section !in HiddenPlayerPlaybackSections && it.key != "action:recording_folder" }
            )
            else if (id == "about") screen.copy(items = emptyList())
            else screen
        }.filter { it.id !in HiddenPlayerScreens }.filter { it.id == "about" || it.items.isNotEmpty() }
    }
    val scope = rememberCoroutineScope()
    // the screen whose rows are shown; null = the level-1 category list
    val openedScreen = remember { mutableStateOf<CatScreen?>(null) }
    // The item whose text prompt is open. The prompt is drawn after the panel so it sits on top.
    var editing by remember { mutableStateOf<CatItem?>(null) }  // TextPrompt (text)
    // the item whose option list is shown
    val pickingState = remember { mutableStateOf<CatItem?>(null) }
    var picking by pickingState
    // bumped after a value is saved so shown values are read again
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // the row that opened the option list or text prompt, focused again once it closes
    var pendingOpen by remember { mutableStateOf<CatItem?>(null) }
    val returnFocus = remember { FocusRequester() }
    // first focus target of whichever level is shown (category row, About row or the
    // first row of an open category)
    val firstRowFocus = remember { FocusRequester() }
    // first row of the option list
    val pickFocus = remember { FocusRequester() }
    // Copying the states into locals lets the branches below smart-cast them to non-null.
    val pick = picking
    val opened = openedScreen.value
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // tv fills the panel width; phones keep a 400 dp column
        Column(
            Modifier
                .fillMaxHeight()
                .then(if (isBoxTv) Modifier.fillMaxWidth() else Modifier.width(400.dp))
                .background(AppColors.current.bg)
                .padding(if (isBoxTv) 12.dp else 20.dp)
        ) {
            // An open option list takes priority over everything else, including an open category.
            if (pick != null) {
                // Keyed on tick so the saved value is read again after each save.
                val current = remember(tick) { app.settings.raw(pick.key) }
                Box(Modifier.padding(bottom = 8.dp)) {
                    Body(pick.label, true, 18)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // SettingsOption receives the state holders themselves, not their values, so
                    // it can write to them.
                    items(pick.options.size) { index ->
                        SettingsOption(pick.options, index, current, pick, pickFocus, app, tickState, pickingState)
                    }
                }
                // Keyed on the item, so each newly opened list focuses its first option.
                LaunchedEffect(pick) { pickFocus.requestFocus() }
                RefocusAfterSupportBar(pickFocus)
            } else if (opened != null && opened.id == "about") {
                Header("About", "Settings")
                Body("MDE Player 0.3.29  (build 168)", size = 18)
                Gap(height = 6)
                Text("Device ID: " + app.deviceId, color = AppColors.current.dim, fontSize = 14.sp)
                Gap(height = 4)
                Body("Internal  \u00b7  " + XtreamJson.spaceLabel(app.storageFreeMb, app.storageTotalMb), true, 15)
                // A result of 0 or less is shown as pause in RAM only, and 1 is shown in the
                // singular.
                val maxHours = DiskTimeshift.maxHours(app.storageFreeMb)
                Body(
                    "TimeShift  \u00b7  " +
                        (if (maxHours <= 0) "RAM pause only" else if (maxHours == 1) "~1 hour" else "~$maxHours hours") +
                        " (approx.)",
                    true,
                    15,
                )
                // The three cases are: USB usable (space, recording hours and the path if one is
                // set), plugged in but needing a format (with a format row), or nothing connected.
                if (app.usbConnected) {
                    Body("USB  \u00b7  " + XtreamJson.spaceLabel(app.usbFreeMb, app.usbTotalMb), true, 15)
                    val usbHours = DiskTimeshift.maxHours(app.usbFreeMb)
                    Body(
                        "Recording  \u00b7  " +
                            (if (usbHours <= 0) "less than ~1 hour" else if (usbHours == 1) "~1 hour" else "~$usbHours hours") +
                            " (approx.)",
                        true,
                        15,
                    )
                    app.recordingsPath?.let { path ->
                        Body("Recordings  \u00b7  $path", true, 15)
                    }
                } else if (app.usbNeedsFormat) {
                    Body("USB  \u00b7  plugged in, not usable until formatted", true, 15)
                    FocusRow(onClick = { app.formatUsb(ctx) }) {
                        Body("Format USB", false, 16)
                    }
                } else {
                    Body("USB  \u00b7  No Storage Connected", true, 15)
                }
                Gap(height = 4)
                Body(
                    if (app.control.isEnrolled()) "Managed by your provider" else "Not managed",
                    !app.control.isEnrolled(),
                    16,
                )
                Gap(height = 8)
                Body("MDE Player is a media player. It does not provide any content.", true, 15)
                Gap(height = 14)
                FocusRow(
                    Modifier.focusRequester(firstRowFocus),
                    onClick = { scope.launch { checkForUpdate(app) } },
                ) {
                    Body("Check for updates", false, 16)
                }
                LaunchedEffect(opened) { firstRowFocus.requestFocus() }
                RefocusAfterSupportBar(firstRowFocus)
            } else if (opened != null) {
                Header(opened.title, "Settings")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Only one level is composed at a time, so firstRowFocus is attached to one
                    // row at most, here the first row of the open category.
                    itemsIndexed(opened.items) { index, item ->
                        var rowModifier: Modifier = Modifier
                        if (index == 0) rowModifier = rowModifier.focusRequester(firstRowFocus)
                        // Marks the row that opened the list or prompt, so the effect at the end
                        // can focus it again.
                        if (item == pendingOpen) rowModifier = rowModifier.focusRequester(returnFocus)
                        FocusRow(
                            rowModifier,
                            onClick = {
                                when {
                                    // Action keys go to the caller. Items with options open the
                                    // list, and the rest open a text prompt.
                                    item.key.startsWith("action:") -> onAction(item.key)
                                    item.options.isNotEmpty() -> {
                                        pendingOpen = item
                                        picking = item
                                    }
                                    else -> { pendingOpen = item; editing = item }
                                }
                            },
                        ) {
                            // For example, a saved value matching an option's value shows that
                            // option's label. A saved value that matches no option shows nothing,
                            // and a text item shows its raw value.
                            Column {
                                Body(item.label, false, 16)
                                // The saved value: its option's label, or a text setting's own text.
                                val value = remember(tick) { app.settings.raw(item.key) }
                                (item.options.firstOrNull { it.first == value }?.second ?: value.takeIf { item.options.isEmpty() })
                                    ?.let { Text(it, color = AppColors.current.accent, fontSize = 14.sp) }
                                item.help?.let { Body(it, true, 13) }
                            }
                        }
                    }
                }
                LaunchedEffect(opened) { firstRowFocus.requestFocus() }
                RefocusAfterSupportBar(firstRowFocus)
            } else {
                // playlist card
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppColors.current.surface)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Body("Current playlist", true, 14)
                        // display name of the current playlist, else "None"
                        val playlistName = app.current?.let { app.playlistDisplayName(it) } ?: "None"
                        Text(
                            playlistName,
                            color = AppColors.current.text,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Logo(40)
                }
                Gap(height = 10)
                // At level 1 this row holds firstRowFocus, so it is focused on entry instead of
                // the first category.
                FocusRow(Modifier.focusRequester(firstRowFocus), onClick = { app.openPlaylists() }) {
                    Body("Choose playlist", false, 16)
                }
                Gap(height = 8)
                Text(
                    "Device ID: " + app.deviceId,
                    Modifier.fillMaxWidth(),
                    color = AppColors.current.dim,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
                Gap(height = 10)
                // level 1: the category list
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Opening a category only sets openedScreen. The back handler clears it again.
                    items(cat) { screen ->
                        FocusRow(onClick = { openedScreen.value = screen }) {
                            Body(screen.title, false, 16)
                        }
                    }
                }
                // This branch leaves composition when a category opens and comes back when it
                // closes, so this Unit-keyed effect runs again on each return.
                LaunchedEffect(Unit) { firstRowFocus.requestFocus() }
                RefocusAfterSupportBar(firstRowFocus)
            }
        }
    }
    // A null value means the prompt was dismissed: nothing is saved, but tick is still bumped
    // and the prompt closes.
    editing?.let { item ->
        TextPrompt(item.label, app.settings.raw(item.key)) { value ->
            value?.let { app.settings.set(it, item.key) }
            // Clearing editing removes the prompt. The bump to tick makes the rows read the saved
            // value again.
            editing = null
            tick++
        }
    }
    // Back closes the option list first, then the open category; false leaves it to the caller
    DisposableEffect(Unit) {
        // Registered once, the handler reads the states each time it is called. It closes the
        // option list first, then the open category, and returns false at level 1 so the caller
        // handles Back.
        setBackHandler {
            if (picking != null) {
                picking = null
                true
            } else if (openedScreen.value != null) {
                openedScreen.value = null
                true
            } else {
                false
            }
        }
        onDispose { setBackHandler(null) }
    }
    // once the option list or text prompt closes, focus the row that opened it
    LaunchedEffect(picking, editing) {
        // Runs only when an open list or prompt closes (by pick, Save or Back): the category rows are composed
        // again, with returnFocus on the row equal to pendingOpen. Clearing pendingOpen afterwards
        // keeps that requester from being attached to a stale row.
        if (picking == null && editing == null && pendingOpen != null) {
            returnFocus.requestFocus()
            pendingOpen = null
        }
    }
}
