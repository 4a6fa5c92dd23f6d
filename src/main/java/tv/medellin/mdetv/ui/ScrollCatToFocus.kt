package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyListState

/** Keep the focused category visible (3 items of scroll context). */
internal suspend fun scrollCatToFocus(catState: LazyListState, catFocus: Int) {
    // Keeps three categories above the focused one, clamped at the top: focus 5 gives item 2,
    // focus 1 gives item 0.
    val target = (catFocus - 3).coerceAtLeast(0)
    // Skips the scroll when the list already rests exactly on the target, so repeated calls do
    // nothing.
    if (catState.firstVisibleItemIndex != target || catState.firstVisibleItemScrollOffset != 0) catState.scrollToItem(target)
}
