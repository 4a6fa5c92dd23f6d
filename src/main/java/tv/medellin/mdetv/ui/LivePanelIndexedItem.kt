/*
 * Renders one row of a lazy list, picking a channel-group, channel or category row by classId.
 * Each branch casts the indexed item and the shared states to the types it expects, then builds a
 * FocusRow from helper content and action objects.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.VodCategory

@Suppress("UNCHECKED_CAST")
class LivePanelIndexedItem(
    private val items: List<Any>,
    private val first: Any,
    private val giDelegate: MutableState<*>,
    private val classId: Int,
) {
    /**
     * Sets classId 2, so the int state lands in giDelegate and the other state lands in first.
     */
    constructor(items: List<Any>, giDelegate: MutableIntState, first: MutableState<*>) :
        this(items, first, giDelegate, 2)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                val state = giDelegate as MutableIntState
                val group = items[index] as ChannelGroup
                // Only the row whose index equals the shared int gets the focus requester and the
                // selected flag; with intValue 3, that is row 3 alone.
                FocusRow(modifier = if (index == state.intValue) Modifier.focusRequester(first as FocusRequester) else Modifier, selected = index == state.intValue, onClick = remember(index) { giAction(0, index, state) }, onFocus = remember(index) { giAction(1, index, state) }, content = { VodScreenContent(1, group)(it) })
            }

            1 -> {
                val channel = items[index] as Channel
                // Keyed on the channel, the click action is rebuilt only when this row's channel
                // changes.
                FocusRow(onClick = remember(channel) { VodScreenAction(2, channel, first, giDelegate) }, content = { VodScreenContent(2, channel)(it) })
            }

            else -> {
                val state = giDelegate as MutableIntState
                // Here first must hold a Boolean state, because the focus handler casts it that
                // way.
                val category = items[index] as VodCategory
                // Category rows are offset by two in the shared selection index
                FocusRow(selected = state.intValue == index + 2, onClick = remember(index) { giAction(2, index, state) }, onFocus = remember { VodScreenGridAction(3, first as MutableState<Boolean>) }, content = { VodScreenContent(4, category)(it) })
            }

        }
    }
}
