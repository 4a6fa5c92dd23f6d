/*
 * Draws the live-TV guide home screen: a left rail, a category pane, an info card beside an empty
 * preview frame, and a timeline grid with a row per channel of the chosen category. GuideHome
 * keeps its cursors (zone, category, row, programme, window start) in remembered state holders and
 * passes the same holders to the key handler, the list-item lambdas and the effects, so a key
 * press and a redraw see one set of values. Data flows from app.groups to the selected category's
 * channels, to the focused channel's programmes in the visible window, to the programme shown in
 * the info card. Each grid row goes through GuideRow into ProgrammeStrip, which places blocks on
 * the DP_PER_MIN scale that the header ticks also use. All canvas text goes through drawLabel.
 */
package tv.medellin.mdetv.ui

import android.graphics.Paint
import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawText
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil3.compose.AsyncImage
import tv.medellin.mdetv.I18n
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.R
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Programme

// --------------------------------------------------------------------- Guide / Home

// Horizontal scale of the timeline.
val DP_PER_MIN = 9.dp

/** One row of the category list. */
@Composable
fun CategoryRow(name: String, selected: Boolean, focused: Boolean) {
    // The background takes the first matching case: selected gives brand, otherwise focused gives
    // surface, otherwise none. A row that is both selected and focused is drawn as selected, and
    // only a selected row gets the brandHi ring.
    Row(
        Modifier.fillMaxWidth()
            .background(
                when { selected -> C.brand; focused -> C.surface; else -> Color.Transparent },
                RoundedCornerShape(10.dp),
            )
            .then(focusBorder(10, if (selected) C.brandHi else Color.Transparent))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the name take the whole row width and end in an ellipsis, not push the
        // row wider.
        Text(name, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
    }
}

/**
 * Builds the guide screen and owns its navigation state. Keys reach GuideHomeKeyHandler in two
 * ways: through this box's preview key handler, and through the host, which gets a forwarding
 * lambda by onKey. OK clicks go to the clickable handler below. The effects keep the programme
 * cursor, the time window, the list scroll and short-EPG loading in step with the cursors. The
 * host draws the live preview over the bounds reported through onPreviewBounds.
 */
@Composable
fun GuideHome(
    app: MdetvApp,
    channel: Channel?,
    rail: List<RailItem>,
    onPlay: (Channel) -> Unit,
    onOptions: (Channel) -> Unit,
    onPreviewBounds: (IntRect) -> Unit,
    onProgramme: ((Channel, Programme) -> Unit)?,
    catbarVisible: Boolean,
    overlayOpen: Boolean,           // while true the guide leaves the keys alone
    overlayHandoff: Int,            // bumps when focus should come back to the guide
    onKey: (((KeyEvent) -> Boolean)?) -> Unit,
) {
    val groups = app.groups
    val epgVersion = app.epgVersion
    val i18nEpoch = LocalI18nEpoch.current       // handed to the rows so they redraw on language change
    // True means Fmt.hm formats the times with the normal_clock setting on; the same flag goes to
    // every time label on this screen.
    val ampm = app.settings.bool("normal_clock")

    // The state sits in holders so the key handler and the list items below share it.
    val zoneState = remember { mutableStateOf(if (catbarVisible) Zone.CATEGORIES else Zone.GRID) }
    var zone by zoneState
    // The starting category comes from categoryIndex, given the playing channel's id and each
    // group's channel ids paired with its name. Because of remember it is computed once; later
    // changes to channel do not move it.
    val catIdxState = remember {
        mutableIntStateOf(
            categoryIndex(
                channel?.id,
                groups.map { it.channels.map { c -> c.id } to it.name },
            )
        )
    }
    var catIdx by catIdxState
    val catCursorState = remember { mutableIntStateOf(catIdx) }   // CATEGORIES pane highlight — OK commits it to catIdx
    var catCursor by catCursorState
    val railIdxState = remember { mutableIntStateOf(1) }          // Rail highlight — OK runs its action
    var railIdx by railIdxState
    // Null when catIdx is outside groups, for example when there are no groups. The grid is then
    // empty and the title line shows no category name.
    val cur = groups.getOrNull(catIdx)
    // The grid only holds the channels of the selected category.
    val gridRows = cur?.channels ?: emptyList()
    // Keyed on catIdx, so a new category gets a fresh holder that starts on the playing channel's
    // row. indexOfFirst gives -1 when that channel is not in the category, and coerceAtLeast turns
    // it into row 0.
    val rowState = remember(catIdx) { mutableIntStateOf(gridRows.indexOfFirst { it.id == channel?.id }.coerceAtLeast(0)) }
    var row by rowState
    val focusedProgState = remember { mutableIntStateOf(0) }      // index into the focused channel's programmes
    var focusedProg by focusedProgState
    val windowStartState = remember {
        // The window opens on the half-hour boundary at or before now. For example, 47 minutes
        // past a half hour in epoch time gives a start 17 minutes earlier; 1_800_000 ms is 30
        // minutes.
        mutableLongStateOf(System.currentTimeMillis().let { it - it % 1_800_000L })
    }
    var windowStart by windowStartState
    val okHeld = remember { mutableStateOf(false) }          // OK was long-pressed; its release does nothing
    val scrolledBack = remember { mutableStateOf(false) }    // LEFT is scrolling the timeline back
    val rowsListState = rememberLazyListState()
    val focusReq = remember { FocusRequester() }
    val density = LocalDensity.current
    // Width of the timeline area in px; decides how many minutes fit on screen.
    var totalPx by remember { mutableIntStateOf(0) }
    // Minutes that fit across the measured timeline width, kept in 30..150. Example: totalPx 1080
    // at density 2 (9dp = 18px) gives 60 minutes. Before the first layout totalPx is 0, so 150 is
    // used.
    val window = remember(totalPx) {
        val perMin = with(density) { DP_PER_MIN.toPx() }
        if (totalPx <= 0 || perMin <= 0f) 150 else (totalPx / perMin).toInt().coerceIn(30, 150)
    }
    // Read once per composition. The clock pill, the ON NOW label, the progress bar and the time
    // marker show now as of the last recomposition.
    val now = System.currentTimeMillis()
    // Example: window 60 means windowEnd is windowStart plus 3_600_000 ms.
    val windowEnd = windowStart + window * 60_000L

    val curCh = gridRows.getOrNull(row)

    fun programmesIn(ch: Channel): List<Programme> = programmesFor(app, windowEnd, windowStart, ch)

    // Recomputed only when the focused channel, the window start or the EPG version changes, not
    // on every recomposition.
    val progs = remember(curCh?.id, windowStart, epgVersion) {
        curCh?.let { programmesIn(it) } ?: emptyList()
    }
    // The cursor is clamped into the list. For an empty list, size - 1 is -1, which is raised to
    // 0, and getOrNull(0) returns null, so the info card falls back to the channel name.
    val shownProg = progs.getOrNull(focusedProg.coerceAtMost(progs.size - 1).coerceAtLeast(0))

    LaunchedEffect(focusedProg, windowStart, window, shownProg?.start, shownProg?.stop, curCh?.id) {
        // Keep the programme cursor inside the current window.
        val c = curCh ?: return@LaunchedEffect
        // Asks programmesIn again with the current window, so the clamp uses a fresh count rather
        // than the remembered progs.
        val last = programmesIn(c).size - 1
        // A window that now holds fewer programmes pulls the cursor back to the last one, or to 0
        // when there are none.
        if (focusedProg > last) focusedProg = last.coerceAtLeast(0)
    }
    // The window follows the focused programme (SyncProgrammeWindow's rules).
    LaunchedEffect(shownProg, window) { syncProgrammeWindow(shownProg, window, curCh, windowStartState, app, windowEnd, focusedProgState) }
    // Keyed on catIdx as well, so a new category scrolls to its starting row even when the row
    // number stays the same.
    LaunchedEffect(row, catIdx) {
        scrollRowToFocus(rowsListState, row)
    }
    LaunchedEffect(catIdx, row, epgVersion) {
        // Load the guide for the channels around the cursor (an Xtream playlist's short EPG), again once a
        // playlist's guide is in.
        prefetchShortEpg(app, gridRows, rowState)
    }
    // Take focus back once the overlay has gone.
    LaunchedEffect(overlayOpen, overlayHandoff) { if (!overlayOpen) focusReq.requestFocus() }

    // Used by the click handler in the CATEGORIES zone. It commits the highlighted category and
    // moves focus back to the grid.
    fun selectGroup(i: Int) {
        // Setting catIdx gives rowState a fresh holder on the next composition, so the new
        // category's starting row comes from that holder's initial value.
        catIdx = i
        // Keeps the pane highlight on the committed category for the next time the pane opens.
        catCursor = i
        row = 0
        // The programme cursor goes back to the first programme in the window for the new row.
        focusedProg = 0
        zone = Zone.GRID
    }

    // The key rules (GuideHomeKeyHandler) over this composition's values; BACK and HOME stay with the host.
    val keyHandler by rememberUpdatedState(GuideHomeKeyHandler(
        overlayOpen, curCh, gridRows, progs, onOptions, groups.map { it.name }, rail, scrolledBack, okHeld, zoneState, shownProg,
        { p, c -> if (onProgramme != null) onProgramme(c, p) else onPlay(c) }, onPlay, rowState, focusedProgState, windowStartState,
        catIdxState, catCursorState, railIdxState,
    ))
    // Hand the latest key handler to the host while this page is shown.
    DisposableEffect(Unit) {
        // Calls the by-delegated keyHandler, so the host always reaches the handler from the
        // latest composition, even though this effect runs only once.
        onKey { e -> keyHandler(e) }
        // The returned result is what the effect runs when the guide leaves composition.
        GuideKeyDisposable(onKey)
    }

    // focusRequester comes before focusable so that focusReq.requestFocus lands on this box.
    // onPreviewKeyEvent sees keys before any child does.
    Box(
        modifier = Modifier.fillMaxSize()
            .focusRequester(focusReq).focusable()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // A click acts on the zone that has focus, the same one the key handler tracks.
                when (zone) {
                    // Does nothing when the grid has no row under the cursor.
                    Zone.GRID -> curCh?.let { c ->
                        if (onProgramme != null && shownProg != null && shownProg.start > System.currentTimeMillis() + 15_000L) {
                            // Hands over the focused programme only when a programme callback
                            // exists and the programme starts more than 15 s from now. Example: a
                            // programme starting in 10 s plays the channel instead.
                            onProgramme(c, shownProg)
                        } else {
                            onPlay(c)
                        }
                    }
                    // Commits the highlighted category, not the one already shown.
                    Zone.CATEGORIES -> selectGroup(catCursor)
                    // An out-of-range railIdx, or an item with no run action, makes the click do
                    // nothing.
                    Zone.RAIL -> rail.getOrNull(railIdx)?.run?.invoke()
                }
            }
            .onPreviewKeyEvent { keyHandler(it) },
    ) {
        Row(Modifier.fillMaxSize()) {
            // ===== LEFT: the rail — narrow by default, wide while it has focus.
            val railActive = zone == Zone.RAIL
            // The rail widens from 64dp to 240dp only while the RAIL zone has focus; the logo
            // grows with it.
            Column(
                Modifier.width(if (railActive) 240.dp else 64.dp).fillMaxHeight().background(C.bg)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(Modifier.fillMaxWidth().padding(bottom = 4.dp), contentAlignment = Alignment.Center) {
                    BrandImage("logo", R.drawable.logo,
                        Modifier.height(if (railActive) 44.dp else 32.dp),
                        contentDescription = "MDE Player")
                }
                val railState = rememberLazyListState()
                // Scrolls only when railIdx is a valid index. The key includes railActive, so
                // opening the rail brings the highlight back into view.
                LaunchedEffect(railIdx, railActive) { if (railIdx in rail.indices) railState.scrollToItem(railIdx) }
                val railItem = RailItemLambda(rail, railActive, railIdxState)
                // The weight makes the list fill the space below the logo, so a long rail scrolls
                // instead of growing the column.
                LazyColumn(Modifier.weight(1f), state = railState) { items(rail.size) { i -> railItem(this, i) } }
            }
            // ===== MIDDLE: the categories list, shown whenever focus has left the grid.
            if (zone != Zone.GRID) {
                // Opens for both CATEGORIES and RAIL, and takes 300dp away from the grid while it
                // is open.
                Column(Modifier.width(300.dp).fillMaxHeight().background(C.bg.copy(alpha = 0.96f))
                    .padding(horizontal = 12.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Row(Modifier.padding(start = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Uses the current playlist's display name, or Live TV when there is none.
                        Text((app.current?.let { app.playlistDisplayName(it) } ?: "Live TV").uppercase(),
                            color = C.dim, fontSize = 12.sp, letterSpacing = 1.5.sp)
                    }
                    val catListState = rememberLazyListState()
                    // Follows catCursor, the pane highlight, not catIdx.
                    LaunchedEffect(catCursor) { scrollCatToFocus(catListState, catCursor) }
                    val catItem = IndexedItemLambda(groups, zoneState, catCursorState, catIdxState)
                    LazyColumn(state = catListState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        items(groups.size) { i -> catItem(this, i) }
                    }
                }
            }

            // ===== RIGHT: preview + info (top) and the timeline grid (bottom) =====
            Column(Modifier.weight(1f).fillMaxHeight()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp)) {

                // Info card: preview on the left, info on the right.
                Row(Modifier.fillMaxWidth().height(190.dp), verticalAlignment = Alignment.Top) {
                    // Empty frame; the live preview is placed over it by the host.
                    Box(
                        Modifier.width(336.dp).fillMaxHeight()
                            .border(1.dp, C.surfaceHi, RoundedCornerShape(12.dp))
                            .onGloballyPositioned { onPreviewBounds(it.boundsInWindow().roundToIntRect()) },
                    )
                    Column(Modifier.weight(1f).padding(start = 20.dp)) {
                        val playlistName = app.current?.let { app.playlistDisplayName(it) } ?: "Live TV"
                        // The category name is left empty when catIdx is out of range.
                        Text("$playlistName  ·  ${groups.getOrNull(catIdx)?.name ?: ""}", color = C.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Shows the focused programme's title, or the channel name when there
                            // is no programme, or nothing when there is no channel.
                            Text(shownProg?.title ?: curCh?.name ?: "", color = C.text, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The star is shown only for a channel marked as a favourite in
                                // app.library.
                                if (curCh != null && app.library.isFavorite(curCh.id))
                                    Text("★  ", color = C.accent, fontSize = 22.sp)
                                Pill("${Fmt.hm(now, ampm)}  ·  ${Fmt.day(now)}")
                            }
                        }
                        // The let block ends in Text, which returns Unit, not null. So the
                        // fallback after ?: runs only when shownProg is null.
                        shownProg?.let { p ->
                            Text("${Fmt.hm(p.start, ampm)} – ${Fmt.hm(p.stop, ampm)}",
                                color = C.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Progress and time left appear only while the programme is airing.
                            // This also makes stop greater than start, so the division below never
                            // divides by zero.
                            if (now in p.start until p.stop) {
                                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The bar shows the fraction of the programme already aired.
                                    // Example: a 10:00–11:00 programme at 10:15 gives 15/60 =
                                    // 0.25.
                                    LinearProgressIndicator(
                                        progress = { (now - p.start).toFloat() / (p.stop - p.start).toFloat() },
                                        modifier = Modifier.width(200.dp).height(5.dp),
                                        color = C.brand, trackColor = C.surfaceHi,
                                        strokeCap = StrokeCap.Butt, gapSize = 0.dp, drawStopIndicator = {},
                                    )
                                    // Whole minutes, rounded down. Example: 7 min 40 s left shows
                                    // 7.
                                    val left = (p.stop - now) / 60_000
                                    Text("   ${maxOf(0L, left)} min left", color = C.dim, fontSize = 14.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            Text(p.description ?: "", color = C.dim, fontSize = 15.sp,
                                maxLines = 3, overflow = TextOverflow.Ellipsis)
                        } ?: Text(if (app.epg.hasData) "No guide information" else "Loading guide…",
                            color = C.dim, fontSize = 15.sp)
                    }
                }

                // The day label's 250dp matches the channel column width taken off totalPx and the
                // offset of the time marker, so the ticks sit over the programme blocks.
                Gap(height = 10)
                // Day label over the channel column, then the half-hour ticks.
                Row(Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(Fmt.day(windowStart), color = C.text, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.width(250.dp))
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // One tick every 30 minutes. Example: window 100 gives 100/30 = 3 ticks,
                        // at 0, 30 and 60 minutes. The remainder past the last tick gets no label.
                        for (i in 0 until (window / 30)) {
                            val tick = windowStart + i * 30 * 60_000L
                            // The tick whose half hour contains now reads ON NOW instead of a
                            // clock time.
                            val label = if (tick <= now && now < tick + 1_800_000L) "ON NOW" else Fmt.hm(tick, ampm)
                            // The colour check compares against the literal that labels the live
                            // tick, so only that tick is accented.
                            Text(label, color = if (label == "ON NOW") C.accent else C.dim, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.offset(x = DP_PER_MIN * (i * 30)).align(Alignment.CenterStart))
                        }
                    }
                }
                // 1-px rim under the time band.
                Box(Modifier.fillMaxWidth().height(1.dp).background(C.surfaceHi))

                // Row height follows the grid height so about eight rows fit.
                var gridHpx by remember { mutableIntStateOf(0) }
                // Fits eight rows, leaving 2dp for the top padding, within 36..56dp. Example: a
                // 402dp grid gives 400/8 = 50dp. Before the first layout, 48dp is used.
                val rowH = remember(gridHpx) {
                    if (gridHpx <= 0) 48.dp
                    else ((with(density) { gridHpx.toDp() } - 2.dp) / 8f).coerceIn(36.dp, 56.dp)
                }
                // Rows under 44dp get smaller text and are also passed to the rows as compact.
                val titleSp = if (rowH < 44.dp) 13.sp else 14.sp
                val timeSp = if (rowH < 44.dp) 12.sp else 13.sp
                // Example: a 50dp row gives 27.5dp, kept within 18..28dp. The logo width in
                // GuideRow is 1.4 times this height.
                val logoH = (rowH * 0.55f).coerceIn(18.dp, 28.dp)
                // Recomputed only when recordingsEpoch changes. Keys have the form
                // "channelId|start", matched in ProgrammeStrip.
                val scheduled = remember(app.recordingsEpoch) { app.recordingJobs.scheduledKeys() }
                // Layout sets gridHpx and totalPx. Their first real values recompute rowH and
                // window, so the first frame is drawn with the fallback sizes.
                Box(Modifier.weight(1f).onGloballyPositioned {
                    gridHpx = it.size.height
                    // Subtracts the 250dp channel column, leaving only the width of the programme
                    // area.
                    totalPx = it.size.width - with(density) { 250.dp.roundToPx() }
                }) {
                    LazyColumn(Modifier.fillMaxSize(), state = rowsListState,
                        contentPadding = PaddingValues(top = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // nowMin is now truncated to whole minutes, so each row's live check works
                        // at minute precision.
                        val rowItem = ChannelRowLambda(
                            gridRows, epgVersion, channel, window, now / 60_000L, !ampm, rowH < 44.dp, rowH, titleSp, logoH,
                            i18nEpoch, scheduled, zoneState, rowState, windowStartState, app, windowEnd, focusedProgState,
                        )
                        items(gridRows.size) { i -> rowItem(this, i) }
                    }
                    // Current-time marker.
                    val nowOffsetMin = ((now - windowStart) / 60_000L).toInt()
                    // The marker is drawn only when now lies inside the window, including its end.
                    // It sits 250dp in plus 9dp per minute, on the same scale as the ticks and
                    // blocks.
                    if (nowOffsetMin in 0..window) {
                        Box(Modifier.offset(x = DP_PER_MIN * nowOffsetMin + 250.dp).width(2.dp).fillMaxHeight()
                            .background(C.accent))
                    }
                }
            }
        }
    }
}

// One EPG row: the channel card (marker, logo, name) followed by its programme strip.
@Composable
fun GuideRow(
    channel: Channel, progs: List<Programme>, selected: Boolean, focusedProg: Int,
    playing: Boolean, windowStart: Long, window: Int, nowMin: Long,
    ampm: Boolean, compact: Boolean, rowHeight: Dp, titleSize: TextUnit, logoHeight: Dp,
    epoch: Int, scheduled: Set<String>,
) {
    // Reading the language epoch keeps the row in step with translated labels.
    if (epoch < 0) return
    // Draws one channel row. The 244dp card plus the 4dp gap come to 248dp, just under the 250dp
    // column the header and marker assume.
    Row(Modifier.fillMaxWidth().height(rowHeight)) {
        Row(Modifier.width(244.dp).fillMaxHeight()
            .background(if (selected) C.brand else C.surface, RoundedCornerShape(8.dp))
            .then(focusBorder(8, if (selected) C.brandHi else Color.Transparent))
            .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Compact rows leave out the initial-letter column to save width.
            if (!compact) {
                Canvas(Modifier.width(32.dp).fillMaxHeight()) {
                    // A new Paint is made on every draw, with the text size in px from this
                    // canvas's density.
                    val paint = Paint().apply {
                        isAntiAlias = true
                        textSize = 14.sp.toPx()
                        color = (if (selected) C.text else C.dim).toArgb()
                    }
                    // The initial is the first character of the channel name, centred vertically
                    // in a 32dp slot.
                    drawLabel(this, channel.name.take(1), paint, 0f, size.width, size.height / 2f)
                }
            }
            AsyncImage(model = channel.logo, contentDescription = null,
                modifier = Modifier.size(1.4f * logoHeight, logoHeight),
                contentScale = ContentScale.Fit)
            Canvas(Modifier.padding(start = 6.dp).weight(1f).fillMaxHeight()) {
                val paint = Paint().apply {
                    isAntiAlias = true
                    textSize = titleSize.toPx()
                    // The row of the playing channel gets the accent colour for its name.
                    color = (if (playing) C.accent else C.text).toArgb()
                }
                drawLabel(this, channel.name, paint, 0f, size.width, size.height / 2f)
            }
        }
        Gap(width = 4)
        // Rows of 42dp or more get a second line with times in each block. A row between 42dp and
        // 44dp is both compact and tall.
        ProgrammeStrip(progs, channel.name, channel.id, windowStart, window, nowMin, focusedProg,
            selected, ampm, titleSize, rowHeight >= 42.dp, scheduled, Modifier.weight(1f).fillMaxHeight())
    }
}

// A row's programme blocks, laid out on the same time scale as the header ticks.
@Composable
fun ProgrammeStrip(
    progs: List<Programme>, channelName: String, channelId: String, windowStart: Long,
    window: Int, nowMin: Long, focusedProg: Int, selected: Boolean, ampm: Boolean,
    titleSize: TextUnit, tall: Boolean, scheduled: Set<String>, modifier: Modifier,
) {
    // Draws a row's programme blocks on the canvas, each clipped to the window. clipToBounds below
    // cuts off anything drawn past the strip.
    val windowEnd = window * 60_000L + windowStart
    // Converts whole minutes back to ms, so live is decided at minute precision.
    val nowMs = nowMin * 60_000L
    Canvas(modifier.clipToBounds()) {
        val pxPerMin = DP_PER_MIN.toPx()
        val gap = 2.dp.toPx()
        val radius = CornerRadius(8.dp.toPx())
        val pad = 8.dp.toPx()
        val paint = Paint().apply { isAntiAlias = true; textSize = titleSize.toPx() }
        // An empty list draws one full-width block with the channel name, inset by pad on both
        // sides.
        if (progs.isEmpty()) {
            // No guide data: one block across the strip with the channel name.
            drawRoundRect(C.surface, size = size, cornerRadius = radius)
            paint.color = C.dim.toArgb()
            drawLabel(this, channelName, paint, pad, size.width - pad * 2, size.height / 2f)
            return@Canvas
        }
        progs.forEachIndexed { i, p ->
            val x0 = (p.start.coerceAtLeast(windowStart) - windowStart) / 60_000f * pxPerMin
            // The stop is clipped to windowEnd. In the example, x1 = 20 × 18 = 360.
            val x1 = (p.stop.coerceAtMost(windowEnd) - windowStart) / 60_000f * pxPerMin
            // Takes the gap off the right edge so neighbouring blocks stay apart. Example: 360 − 0
            // − 4 = 356 px at density 2. Blocks narrower than the gap shrink to zero.
            val w = (x1 - x0 - gap).coerceAtLeast(0f)
            // Only the selected row shows a focused block, so other rows with the same index stay
            // unhighlighted.
            val focused = selected && i == focusedProg
            val live = p.start <= nowMs && nowMs < p.stop
            // Colour priority is focused first, then airing, then plain.
            drawRoundRect(
                when { focused -> C.brand; live -> C.surfaceHi; else -> C.surface },
                topLeft = Offset(x0, 0f), size = Size(w, size.height), cornerRadius = radius,
            )
            paint.color = (if (focused || live) C.text else C.dim).toArgb()
            val labelX = x0 + pad
            // Can be zero or negative for narrow blocks; drawLabel then skips the text.
            val labelW = w - pad * 2
            // Tall rows put the title at one third of the height and the time range at two thirds;
            // short rows centre the title alone.
            if (tall) {
                drawLabel(this, p.title ?: "", paint, labelX, labelW, size.height / 3f)
                // The time line is always dim, even in a focused or live block.
                paint.color = C.dim.toArgb()
                drawLabel(this, "${Fmt.hm(p.start, ampm)} – ${Fmt.hm(p.stop, ampm)}", paint, labelX, labelW,
                    size.height * 2f / 3f)
            } else {
                drawLabel(this, p.title ?: "", paint, labelX, labelW, size.height / 2f)
            }
            // Recording scheduled for this programme.
            if ("$channelId|${p.start}" in scheduled) {
                // The dot sits pad in from the block's top-right corner. The key has to match the
                // channelId|start form of scheduledKeys to show.
                drawCircle(C.accent, 3.dp.toPx(), Offset(x0 + w - pad, pad))
            }
        }
    }
}

// Draws a translated label vertically centred on centerY, cut with an ellipsis to fit width.
fun drawLabel(scope: DrawScope, text: String, paint: Paint, x: Float, width: Float, centerY: Float) {
    // Skips widths of 4 px or less and empty text, so zero-width blocks draw nothing.
    if (width <= 4f || text.isEmpty()) return
    // The text passes through I18n.t before it is measured, so the cut applies to the shown
    // string.
    var s = I18n.t(text)
    if (paint.measureText(s) > width) {
        // Space for the ellipsis is kept first. breakText then counts how many leading characters
        // fit in the rest, and trailing spaces are dropped before the ellipsis.
        val avail = (width - paint.measureText("…")).coerceAtLeast(0f)
        s = s.substring(0, paint.breakText(s, true, avail, null)).trimEnd() + "…"
    }
    // ascent is negative and descent positive, so this moves the baseline to centre the glyphs.
    // Example: ascent −13 and descent 3 give y = centerY + 5.
    val y = centerY - (paint.ascent() + paint.descent()) / 2f
    // Drawn on the native canvas with the given android Paint, so the size and colour set by the
    // caller apply.
    scope.drawContext.canvas.nativeCanvas.drawText(s, x, y, paint)
}

// Solid 2dp focus ring; no border at all when the colour is transparent.
fun focusBorder(radius: Int, color: Color): Modifier {
    // Compared by value against Color.Transparent; any other colour, including a semi-transparent
    // one, gets a border.
    return if (color == Color.Transparent) Modifier else Modifier.border(2.dp, color, RoundedCornerShape(radius.dp))
}
