package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import tv.medellin.mdetv.data.Channel

// No-op: the kiosk reads its panes directly from app.kioskPanes, so there is
// nothing to mirror here.
internal fun multiviewPaneSync(
    activity: MainActivity,
    assignedMv: MutableState<List<Channel?>?>,
    mvKiosk: MutableState<Boolean>,
    mvAudio: MutableIntState,
    screen: MutableState<Screen>,
) {}
