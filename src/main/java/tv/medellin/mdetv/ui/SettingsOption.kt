package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.medellin.mdetv.MdetvApp

@Composable
fun LazyItemScope.SettingsOption(
    items: List<Pair<String, String>>,
    index: Int,
    cur: String,
    pick: CatItem,
    pickFocus: FocusRequester,
    app: MdetvApp,
    tick: MutableIntState,
    picking: MutableState<CatItem?>,
) {
    val value = items[index].first
    // With no option matching the current value, the first row takes focus instead.
    val start = index == 0 && pick.options.none { it.first == cur }
    // pickFocus goes to the row matching cur, or to the first row when nothing matches.
    val m = if (value == cur || start) Modifier.focusRequester(pickFocus) else Modifier
    // The remember keys leave out tick and picking, so the click action is rebuilt only when pick,
    // app or value change.
    FocusRow(m, onClick = remember(pick, app, value) { SettingsPickAction(pick, value, app, tick, picking) }) {
        RecentPanelEntry(items[index].second, value, cur)
    }
}
