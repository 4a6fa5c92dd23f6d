/*
 * Draws one row of the programme guide for a lazy list item, taking its inputs from both fixed
 * values and shared Compose state. The zone, focused row, window start and focused programme
 * states are read while the row is drawn, so any change to them redraws the row.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel

/** Guide channel list: one guide row per channel. A row's programmes for the
 *  current window are remembered per channel, window start and EPG version;
 *  the focused row's column is clamped to its last programme. */
class ChannelRowLambda(
  private val items: List<Channel>,
  private val epgV: Int,
  private val playing: Channel?,
  private val visibleMin: Int,
  private val nowMin: Long,
  private val h24: Boolean,
  private val hideNumbers: Boolean,
  private val rowH: Dp,
  private val nameSp: TextUnit,
  private val logoH: Dp,
  private val i18nEpoch: Int,
  private val scheduledKeys: Set<String>,
  private val zoneState: MutableState<Zone>,
  private val rowState: MutableIntState,
  private val windowStartState: MutableLongState,
  private val app: MdetvApp,
  private val windowEnd: Long,
  private val focusedProgState: MutableIntState,
) {

  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      // The lazy list must pass an index below items.size, or this lookup throws.
      val ch = items[index]
      // A row counts as focused only while the grid zone is active and its index equals rowState.
      val focused = zoneState.value == Zone.GRID
          && index == rowState.intValue
      // The programme list is rebuilt only when the channel id, window start or EPG version
      // changes.
      val progs = remember(ch.id, windowStartState.longValue, epgV) {
        programmesFor(app, windowEnd, windowStartState.longValue, ch)
      }
      // The focused column is capped at the last programme, so column 5 with 3 programmes becomes
      // 2, and an empty list gives -1, the same as an unfocused row.
      GuideRow(
        channel = ch,
        progs = progs,
        selected = focused,
        focusedProg = if (focused)
          focusedProgState.intValue.coerceAtMost(progs.size - 1) else -1,
        playing = ch.id == playing?.id ,
        windowStart = windowStartState.longValue,
        window = visibleMin,
        nowMin = nowMin,
        ampm = !h24,
        compact = hideNumbers,
        rowHeight = rowH,
        titleSize = nameSp,
        logoHeight = logoH,
        epoch = i18nEpoch,
        scheduled = scheduledKeys,
      )
  }
}
