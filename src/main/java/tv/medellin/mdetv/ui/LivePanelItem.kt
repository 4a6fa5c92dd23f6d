/*
 * Draws one channel row with its number, logo, name and favourite star. It also shows a progress
 * bar and title for the current programme from the EPG. The same content is built twice, once
 * inside FocusRow for D-pad navigation and once as a clickable rounded Row for touch. One instance
 * serves the whole list: the list's item builder calls invoke with each index. The constructor
 * chosen by argument order fixes the layout for every row. Taps play the channel through onPlay,
 * and long presses open options through onOptions.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel

// One row of the live channel list; focusRows selects the D-pad layout, otherwise the touch layout.
class LivePanelItem private constructor(
    private val focusRows: Boolean,
    private val items: List<Channel>,
    private val epgV: Int,
    private val onOptions: (Channel) -> Unit,
    private val playing: Channel?,
    private val onPlay: (Channel) -> Unit,
    private val app: MdetvApp,
    private val now: Long,
) {
    /**
     * With onOptions placed before playing, this overload builds the D-pad layout (focusRows =
     * true). The two public overloads differ only in the order of those two parameters.
     */
    constructor(
        items: List<Channel>,
        epgV: Int,
        onOptions: (Channel) -> Unit,
        playing: Channel?,
        onPlay: (Channel) -> Unit,
        app: MdetvApp,
        now: Long,
    ) : this(true, items, epgV, onOptions, playing, onPlay, app, now)

    /**
     * With playing placed before onOptions, this overload builds the touch layout (focusRows =
     * false), so swapping the two arguments switches layouts.
     */
    constructor(
        items: List<Channel>,
        epgV: Int,
        playing: Channel?,
        onOptions: (Channel) -> Unit,
        onPlay: (Channel) -> Unit,
        app: MdetvApp,
        now: Long,
    ) : this(false, items, epgV, onOptions, playing, onPlay, app, now)

    /**
     * Called once per list position, so index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(index: Int) {
        val channel = items[index]
        // The now/next pair is cached per row and recomputed only when the channel id or the EPG
        // version epgV changes. A new now value alone does not refresh it.
        val nowNext = remember(channel.id, epgV) { app.epg.nowNext(channel, now) }
        // The first element is treated as the programme airing now. When it is null, the progress
        // bar and programme title are left out and only the channel name shows.
        val first = nowNext.first
        if (focusRows) {
            // The second argument marks the row as playing by comparing ids, so a null playing
            // never matches. Long-press maps to options and selection maps to play.
            FocusRow(
                Modifier.onSelectLongPress { onOptions(channel) },
                channel.id == playing?.id,
                { onPlay(channel) },
                fillWidth = true,
            ) {
                // The fixed 40dp number column keeps logos and names aligned across rows whatever
                // the digit count.
                Text(
                    text = channel.number.toString(),
                    modifier = Modifier.width(40.dp),
                    color = C.current.dim,
                    fontSize = 13.sp,
                )
                // Logos are scaled to fit a 52x34dp box without cropping.
                AsyncImage(
                    model = channel.logo,
                    contentDescription = null,
                    modifier = Modifier.size(width = 52.dp, height = 34.dp),
                    contentScale = ContentScale.Fit,
                )
                // weight(1f) gives the text column all width left after the number and logo, which
                // pushes the favourite star to the row's end.
                Column(
                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                ) {
                    Text(
                        text = channel.name,
                        color = C.current.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (first != null) {
                        // Progress is the elapsed share of the programme. For example, start 1000,
                        // stop 4000 and now 2500 give 1500/3000 = 0.5. coerceIn pins it to 0
                        // before the start and to 1 after the stop.
                        LinearProgressIndicator(
                            progress = {
                                ((now - first.start).toFloat() / (first.stop - first.start)).coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 4.dp),
                            color = C.current.accent,
                            trackColor = C.current.surfaceHi,
                            strokeCap = StrokeCap.Butt,
                            gapSize = 0.dp,
                            drawStopIndicator = {},
                        )
                        // A single line keeps row heights uniform, and long titles end in an
                        // ellipsis.
                        Text(
                            text = first.title,
                            color = C.current.dim,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // The favourite flag is read from the library on every composition of the row.
                if (app.library.isFavorite(channel.id)) {
                    Text(
                        text = "★",
                        color = C.current.accent,
                        fontSize = 18.sp,
                    )
                }
            }
        } else {
            // Modifier order matters here. clip comes before background so the fill has rounded
            // corners. border reuses the same 12dp shape. The padding is applied after
            // combinedClickable, so the padded area is part of the touch target.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (channel.id == playing?.id) {
                                // The playing channel gets a translucent brand tint, so the dark
                                // surface still shows through.
                                C.current.brand.copy(alpha = 0.35f)
                            } else {
                                C.current.surface
                            },
                        ).border(
                            width = 1.dp,
                            color =
                                if (channel.id == playing?.id) {
                                    // The playing row is outlined in brandHi, and other rows use
                                    // the subtler surfaceHi edge.
                                    C.current.brandHi
                                } else {
                                    C.current.surfaceHi
                                },
                            shape = RoundedCornerShape(12.dp),
                        ).combinedClickable(
                            onLongClick = { onOptions(channel) },
                            onClick = { onPlay(channel) },
                        ).padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content from here on mirrors the D-pad branch element for element. Change
                // both together or the two layouts drift apart.
                Text(
                    text = channel.number.toString(),
                    modifier = Modifier.width(40.dp),
                    color = C.current.dim,
                    fontSize = 13.sp,
                )
                AsyncImage(
                    model = channel.logo,
                    contentDescription = null,
                    modifier = Modifier.size(width = 52.dp, height = 34.dp),
                    contentScale = ContentScale.Fit,
                )
                Column(
                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                ) {
                    Text(
                        text = channel.name,
                        color = C.current.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (first != null) {
                        // This uses the same clamped elapsed fraction as the D-pad branch: 0
                        // before the start, 1 after the stop.
                        LinearProgressIndicator(
                            progress = {
                                ((now - first.start).toFloat() / (first.stop - first.start)).coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 4.dp),
                            color = C.current.accent,
                            trackColor = C.current.surfaceHi,
                            strokeCap = StrokeCap.Butt,
                            gapSize = 0.dp,
                            drawStopIndicator = {},
                        )
                        Text(
                            text = first.title,
                            color = C.current.dim,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // The star appears only for channels the library marks as favourite.
                if (app.library.isFavorite(channel.id)) {
                    Text(
                        text = "★",
                        color = C.current.accent,
                        fontSize = 18.sp,
                    )
                }
            }
        }
    }
}
