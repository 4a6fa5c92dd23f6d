package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

import tv.medellin.mdetv.data.Channel

/** Apply a pending kiosk multiview tile request to the app's shared pane list. */
internal fun applyKioskPendingTile(
    activity: MainActivity,
    assignedMv: MutableState<List<Channel?>?>,
    mvKiosk: MutableState<Boolean>,
    screen: MutableState<Screen>,
) {
    val at = activity.app.pendingMultiviewTileAt
    // Zero means no pending tile request.
    if (at == 0L) return
    val idx = activity.app.pendingMultiviewTileIndex
    val panes = activity.app.kioskPanes
    // An out-of-range index, including any index into an empty pane list, drops the request.
    if (idx < 0 || idx >= panes.size) return
    // Bind [assignedMv] to the shared pane list, flag kiosk mode, then route
    // into Multiview.
    assignedMv.value = panes
    mvKiosk.value = true
    screen.value = Screen.Multiview
}
