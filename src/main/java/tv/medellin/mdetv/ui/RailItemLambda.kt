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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.medellin.mdetv.R

/** One sidebar rail item: an icon and, while [railOpen], its label.
 *  [railFocusDelegate] is the rail's focused item index; that item gets the
 *  brand background and border, but only while the rail is open. */
@Suppress("DEPRECATION")
class RailItemLambda(
  private val items: List<RailItem>,
  private val railOpen: Boolean,
  private val railFocusDelegate: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
      var dirty = changed
      // If the caller has not already reported whether scope changed, ask the composer and record
      // 0x4 for changed or 0x2 for unchanged.
      if (changed and 0x6 == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
      // The same check for index, recorded as 0x20 for changed or 0x10 for unchanged.
      if (changed and 0x30 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
      // The body is skipped only while the composer is skipping and the dirty bits report that
      // neither scope nor index changed.
      if (dirty and 0x93 == 0x92 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        val it = items[index]
        // The focus index persists while the rail is closed, but no item is highlighted then.
        val focused = railOpen && index == railFocusDelegate.intValue
        // Unfocused rows keep the same shape, border and padding in transparent colours, so a
        // change of focus changes colour only, never layout.
        val rowBg = if (focused) C.current.brand else Color.Transparent 
        Row(
          modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBg, RoundedCornerShape(8.dp))
                        .then(focusBorder(8.dp, if (focused) C.current.brandHi else Color.Transparent))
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
                val logoRes = when (it.glyph) {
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
                    contentDescription = it.label,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(iconTint)
                  )
                } else {
                  Text(
                    text = it.glyph,
                    fontSize = 17.sp,
                    color = iconTint
                  )
                }

          }
          // A closed rail shows icons only.
          if (railOpen) {
            Text(
              text = it.label,
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold,
              color = C.current.text,
              maxLines = 1
            )
          }
        }
      }
    }
}
