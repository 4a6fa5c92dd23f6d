package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyListState

/** Keep the focused row near the top of the channel pane (2 rows above). */
internal suspend fun scrollRowToFocus(listState: LazyListState, row: Int) {
    val target = (row - 2).coerceAtLeast(0)
    // A negative row means nothing to follow, so no scroll.
    if (row >= 0 && (listState.firstVisibleItemIndex != target || listState.firstVisibleItemScrollOffset != 0)) listState.scrollToItem(target)
}
