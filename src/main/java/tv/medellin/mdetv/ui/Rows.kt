package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import java.io.File
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.data.VodCategory
import tv.medellin.mdetv.data.WatchEntry

// ─── Channel rows ───────────────────────────────────────────────────────────────

/** Number, logo, name and a dim second line, as the channel rows and cards show a channel. */
@Composable
private fun RowScope.ChannelLine(ch: Channel, second: String?) {
    Text(ch.number.toString(), color = C.current.dim, fontSize = 13.sp, modifier = Modifier.width(40.dp))
    AsyncImage(model = ch.logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(52.dp, 34.dp))
    Column(Modifier.padding(start = 10.dp).weight(1f)) {
        Text(ch.name, color = C.current.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (second != null) Text(second, color = C.current.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A channel row of the recents list: OK plays it, a long OK opens its options ([onOptions]), the
 * star beside it toggles the favourite. [tick] is the EPG version the now line was read at.
 */
@Composable
fun ChannelRow(
    ch: Channel, playing: Boolean, favorite: Boolean, nowText: String?, tick: Int,
    onPlay: (Channel) -> Unit, onOptions: () -> Unit, onFav: () -> Unit, modifier: Modifier = Modifier,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        FocusRow(modifier.onSelectLongPress(onOptions).weight(1f), playing, { onPlay(ch) }) { ChannelLine(ch, nowText) }
        FocusRow(onClick = onFav) { Text(if (favorite) "★" else "☆", color = C.current.accent, fontSize = 18.sp) }
    }
}

/** "title  ·  21:00 – 22:00" of a programme, with the clock [h24] or am/pm. */
private fun programmeLine(p: Programme?, h24: Boolean): String? =
    p?.let { "${it.title}  ·  ${Fmt.hm(it.start, !h24)} – ${Fmt.hm(it.stop, !h24)}" }

/** A channel search result on the TV: the channel and its current programme. */
@Composable
fun ChannelCard(ch: Channel, now: Programme?, h24: Boolean, onClick: () -> Unit) {
    FocusRow(onClick = onClick, fillWidth = true) { ChannelLine(ch, programmeLine(now, h24)) }
}

/** A channel search result on the phone: a touch row. */
@Composable
fun PhoneResultRow(ch: Channel, now: Programme?, h24: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.current.surface)
            .clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { ChannelLine(ch, programmeLine(now, h24)) }
}

// ─── VOD ────────────────────────────────────────────────────────────────────────

/** A poster image, asked for at [w] x [h] px; the surface colour shows until it loads. */
@Composable
fun VodPoster(url: String?, modifier: Modifier, w: Int = 300, h: Int = 450) {
    val request = ImageRequest.Builder(LocalPlatformContext.current).data(url).size(w, h).build()
    AsyncImage(model = request, contentDescription = null, contentScale = ContentScale.Crop, modifier = modifier.background(C.current.surface))
}

/** A movie or series tile: poster (or [glyph] without one), name and rating. */
@Composable
fun PosterCard(glyph: String, name: String, image: String?, rating: Double?, onClick: () -> Unit) {
    FocusRow(onClick = onClick, fillWidth = true) {
        Column {
            if (image != null) VodPoster(image, Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(8.dp)))
            else Box(
                Modifier.fillMaxWidth().height(200.dp).background(C.current.surface, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(glyph, fontSize = 40.sp) }
            Text(name, color = C.current.text, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            rating?.takeIf { it > 0 }?.let { Text("★ %.1f".format(it), color = C.current.accent, fontSize = 12.sp) }
        }
    }
}

/** The VOD category list: "Recently added", "All", then each category; OK sorts by it. */
fun LazyListScope.catList(
    cats: List<VodCategory>, catFocus: FocusRequester, sortIdx: MutableIntState, inCats: MutableState<Boolean>,
) {
    itemsIndexed(listOf("Recently added", "All") + cats.map { it.name }) { i, label ->
        FocusRow(
            if (i == sortIdx.intValue) Modifier.focusRequester(catFocus) else Modifier, i == sortIdx.intValue,
            { sortIdx.intValue = i }, fillWidth = true, onFocus = { inCats.value = true },
        ) { Text(label, color = C.current.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** An episode row: number, title, and how far it was watched. */
@Composable
fun EpisodeRowContent(ep: Episode, prog: WatchEntry?, focused: Boolean) {
    Column {
        Text("${ep.number}. ${ep.title}", color = C.current.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        val state = when {
            prog?.state == "watched" -> "Watched"
            prog != null && prog.positionSec > 5 -> "Resume at ${prog.positionSec.toLong() / 60} min"
            else -> null
        }
        state?.let { Text(it, color = if (focused) C.current.text else C.current.dim, fontSize = 13.sp) }
    }
}

/** A season tab's label. */
@Composable
fun SeasonTabContent(season: Int, focused: Boolean) {
    Text("Season $season", color = C.current.text, fontSize = 16.sp, fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal)
}

/** A saved recording row: its name, then date and size. */
@Composable
fun RecordingRowContent(file: File, size: String, date: String, focused: Boolean) {
    Column {
        Text(file.nameWithoutExtension, color = C.current.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$date  ·  $size", color = if (focused) C.current.text else C.current.dim, fontSize = 13.sp)
    }
}

/** A settings option row: [label], lit when [value] is the [current] one. */
@Composable
fun RecentPanelEntry(label: String, value: String, current: String) {
    Body(label, value != current, 16)
}

// ─── Live panel and guide lists ─────────────────────────────────────────────────

/** The live panel's group list, [LivePanelIndexedItem] rows: focusing or picking a group selects it; the selected one holds [focus]. */
fun guideItems(groups: List<ChannelGroup>, focus: FocusRequester, selected: MutableIntState): LazyListScope.() -> Unit = {
    val row = LivePanelIndexedItem(groups, focus, selected, 0)
    items(groups.size) { i -> row(this, i) }
}

/** The live panel's channel list, one [LivePanelItem] row per channel. */
fun channelItems(
    channels: List<Channel>, epgVersion: Int, nowMs: Long, onPlay: (Channel) -> Unit,
    onOptions: (Channel) -> Unit, app: MdetvApp, selected: Channel?,
): LazyListScope.() -> Unit = {
    val row = LivePanelItem(channels, epgVersion, onOptions, selected, onPlay, app, nowMs)
    items(channels.size) { i -> row(i) }
}

/** Index of the group holding [channelId] among (channel ids, name) groups; 0 when none does. */
fun categoryIndex(channelId: String?, groups: List<Pair<List<String>, String>>): Int =
    groups.indexOfFirst { channelId != null && channelId in it.first }.coerceAtLeast(0)

/** Where [channelId] sits in [groups] (group and row); [saved], else the top, when it is in none. */
fun restore(saved: GuidePos?, channelId: String?, groups: List<ChannelGroup>): GuidePos {
    val gi = groups.indexOfFirst { g -> g.channels.any { it.id == channelId } }
    if (gi < 0) return saved ?: GuidePos(0, 0)
    return GuidePos(gi, groups[gi].channels.indexOfFirst { it.id == channelId })
}

/** A channel's programmes that overlap the window [windowStart]..[windowEnd]. */
fun programmesFor(app: MdetvApp, windowEnd: Long, windowStart: Long, ch: Channel): List<Programme> =
    app.epg.programmes(ch).filter { p -> p.stop > windowStart && p.start < windowEnd }
