package tv.medellin.mdetv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.R
import tv.medellin.mdetv.Screen

/** A rail entry: its [glyph] (a drawable for the known ones), [label] and what it runs. */
data class RailItem(val glyph: String, val label: String, val run: () -> Unit)

/**
 * The guide's rail: search, live TV, the libraries, recordings, reminders, multiview, recents and
 * settings, less those the hide_* settings hide; each opens its screen.
 */
fun guideRail(app: MdetvApp, screen: MutableState<Screen>): List<RailItem> {
    val s = app.settings
    fun item(glyph: String, label: String, to: Screen, hide: Boolean = false) = if (hide) null else RailItem(glyph, label) { screen.value = to }
    return listOfNotNull(
        item("⌕", "Search", Screen.Search),
        item("▶", "Live TV", Screen.Live),
        item("◆", "Movies", Screen.Vod(false), s.bool("hide_movies") || s.bool("hide_vod_series")),
        item("▤", "TV Shows", Screen.Vod(true), s.bool("hide_series") || s.bool("hide_vod_series")),
        item("◎", "Sports", Screen.Sports, s.bool("hide_sports")),
        item("⏺", "Recordings", Screen.Recordings, s.bool("hide_recording")),
        item("⏰", "Reminders", Screen.Reminders),
        item("▦", "Multiview", Screen.Multiview, s.bool("hide_multiview")),
        item("↺", "Recent", Screen.Recent),
        item("⚙", "Settings", Screen.Settings),
    )
}

/** One sidebar rail item: an icon and, while [railOpen], its label.
 *  [railFocus] is the rail's focused item index; that item gets the
 *  brand background and border, but only while the rail is open. */
class RailItemLambda(
  private val items: List<RailItem>,
  private val railOpen: Boolean,
  private val railFocus: MutableIntState,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
        // The focus index persists while the rail is closed, but no item is highlighted then.
        RailButton(items[index], focused = railOpen && index == railFocus.intValue, expanded = railOpen)
  }
}

/** One rail item: its icon and, while [expanded], its label; [focused] gets the brand colours. */
@Composable
fun RailButton(item: RailItem, focused: Boolean, expanded: Boolean) {
        // Unfocused rows keep the same shape, border and padding in transparent colours, so a
        // change of focus changes colour only, never layout.
        val rowBg = if (focused) C.current.brand else Color.Transparent 
        Row(
          modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBg, RoundedCornerShape(8.dp))
                        .then(focusBorder(8, if (focused) C.current.brandHi else Color.Transparent))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Icon colour: the row text colour when focused, the icon colour otherwise.
          val iconTint = if (focused) C.current.text else C.current.icon 
          // A fixed 26dp slot keeps labels lined up whether the item shows a drawable or a text
          // glyph.
          Box(
            modifier = Modifier.width(26.dp),
            contentAlignment = Alignment.Center
          ) {
                // Known glyphs map to tinted drawable icons; any other glyph
                // is drawn as tinted text.
                val logoRes = when (item.glyph) {
                  "▦" -> R.drawable.ic_rail_multiview
                  "⏺" -> R.drawable.ic_rail_recordings
                  "⏰" -> R.drawable.ic_rail_reminders
                  else -> null
                } 
                // The label doubles as the content description, so the icon still carries it when
                // the rail is closed and no label text is drawn.
                if (logoRes != null) {
                  Image(
                    painter = painterResource(logoRes),
                    contentDescription = item.label,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(iconTint)
                  )
                } else {
                  Text(
                    text = item.glyph,
                    fontSize = 17.sp,
                    color = iconTint
                  )
                }

          }
          // A closed rail shows icons only.
          if (expanded) {
            Text(
              text = item.label,
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold,
              color = C.current.text,
              maxLines = 1
            )
          }
        }
}
