package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
  private val rowH: Float,
  private val nameSp: Long,
  private val logoH: Float,
  private val lang: Int,
  private val scheduledKeys: Set<String>,
  private val zoneDelegate: MutableState<Zone>,
  private val rowDelegate: MutableIntState,
  private val windowStartDelegate: MutableLongState,
  private val app: MdetvApp,
  private val windowEnd: Long,
  private val colDelegate: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

  @Suppress("DEPRECATION", "UNCHECKED_CAST")
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    var dirty = changed
    if (changed and 0x6 == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
    if (changed and 0x30 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    if (dirty and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      val ch = items[index]
      // A row counts as focused only while the grid zone is active, even if the row index matches.
      val focused = (zoneDelegate.value as Zone) == Zone.GRID 
          && index == rowDelegate.intValue
      // Keys are channel, window start and EPG version only; a change in windowEnd alone reuses
      // the cached list.
      val progs = remember(ch.id, windowStartDelegate.longValue, epgV) {
        guideHomeProgs(app, windowEnd, windowStartDelegate, ch)
      }
      // The column is clamped to the last programme. For example, column 5 with 3 programmes gives
      // 2. With no programmes, size - 1 gives -1, the same value as an unfocused row.
      GuideRow_W8icioM(
        ch = ch,
        progs = progs,
        focused = focused,
        col = if (focused)
          colDelegate.intValue.coerceAtMost(progs.size - 1) else -1,
        isOnAir = ch.id == playing?.id ,
        windowStart = windowStartDelegate.longValue,
        visibleMin = visibleMin,
        nowMin = nowMin,
        h24 = h24,
        hideNumbers = hideNumbers,
        rowH = rowH,
        nameSp = nameSp,
        logoH = logoH,
        lang = lang,
        scheduledKeys = scheduledKeys,
        composer = composer,
        changed = 0
      )
    }
  }
}
