package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.text.DateFormat
import java.util.Date
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.Reminder

@Suppress("UNCHECKED_CAST")
class IndexedItemLambda {
  /**
   * Set by the constructor: 0 draws category rows, anything else draws reminder rows; the casts in
   * invoke rely on it.
   */
  private val classId: Int
  private val items: List<Any?>
  /**
   * Typed Any? because each constructor stores a different type here: a Zone state for categories,
   * a FocusRequester for reminders.
   */
  private val zoneDelegate: Any?
  private val catFocusDelegate: MutableIntState
  /**
   * Holds the selected-group index state for categories and the app for reminders.
   */
  private val giDelegate: Any?

  /** Category list: one [CategoryRow] per group. The row at
   *  [catFocusDelegate]'s index is focused while [zoneDelegate] is on the
   *  categories; the row at [giDelegate]'s index is the selected one. */
  constructor(
  items: List<Any?>,
  zoneDelegate: MutableState<Zone>,
  catFocusDelegate: MutableIntState,
  giDelegate: MutableIntState
  ) {
    this.classId = 0
    this.items = items
    this.zoneDelegate = zoneDelegate
    this.catFocusDelegate = catFocusDelegate
    this.giDelegate = giDelegate
  }

  /** Reminder list: one FocusRow per reminder showing its start time; the
   *  first row takes the [zoneDelegate] focus requester. */
  constructor(
  items: List<Any?>,
  zoneDelegate: FocusRequester,
  tvApp: MdetvApp,
  catFocusDelegate: MutableIntState
  ) {
    this.classId = 1
    this.items = items
    this.zoneDelegate = zoneDelegate
    this.giDelegate = tvApp
    this.catFocusDelegate = catFocusDelegate
  }

  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    when (this.classId) {
          0 -> {
              // Throws ClassCastException if items holds anything other than ChannelGroup.
              val group = items[index] as ChannelGroup
              // Focused only while the categories zone is active; selected does not depend on the
              // zone.
              CategoryRow(
                name = group.name,
                focused = (zoneDelegate as MutableState<Zone>).value == Zone.CATEGORIES && index == catFocusDelegate.intValue,
                selected = index == (giDelegate as MutableIntState).intValue,
              )
          }

          else -> {
              val rem = items[index] as Reminder
              // MEDIUM date and SHORT time, in the default locale; start is epoch milliseconds.
              val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(rem.startMs))
              val tvApp = giDelegate as MdetvApp
              // Rebuilt only when the app or the reminder changes, not on every recomposition.
              val action = remember(tvApp, rem) { VodScreenAction(3, tvApp, rem, catFocusDelegate) }

              // Only the first row gets the zone's requester, so focusing the zone lands on the
              // first reminder.
              FocusRow(
                        modifier = Modifier
                        .then( if (index == 0) Modifier.focusRequester(zoneDelegate as FocusRequester) else Modifier)
                        ,
                onClick = action,
              ) { Column { Body(rem.title); Body(fmt, true, 14) } }
          }
        }
  }
}
