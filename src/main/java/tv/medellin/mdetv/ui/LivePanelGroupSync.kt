/*
 * Sets the group index in giState from the playing channel whenever the group list or the playing
 * channel's id changes.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState

import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup

/** Keep the visible group in sync with what's playing */
@Composable
private fun LivePanelGroupSync(
	groups: List<ChannelGroup>,
	playing: Channel?,
	giState: MutableIntState,
) {
	LaunchedEffect(groups, playing?.id) {
		// With no groups the lookup is skipped and giState keeps its value.
		if (groups.isEmpty()) return@LaunchedEffect
		giState.intValue = restore(null, playing?.id, groups).groupIndex
	}
}
