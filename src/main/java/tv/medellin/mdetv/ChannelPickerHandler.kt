/*
 * Places channel c into the selected multiview pane unless the limit check for its playlist
 * refuses it; if refused, a toast explains why and nothing changes.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.pickerBlocked
import tv.medellin.mdetv.ui.MvPick

internal fun setPane(
    app: MdetvApp,
    playing: MutableState<List<Channel?>>,
    choice: MutableIntState,
    pick: MutableState<MvPick>,
    c: Channel,
) {
    val pl = app.playlists.find { it.id == c.playlistId }
    val maxConn = pl?.maxConnections
    // A trial copy with c in the chosen slot is what gets checked, and an out-of-range choice
    // leaves the copy unchanged.
    val probe = playing.value.toMutableList()
        .apply { if (choice.intValue in indices) this[choice.intValue] = c }
    // No matching playlist means no check.
    if (pl != null && pickerBlocked(maxConn, pl.id, probe, choice.intValue)) {
        app.setToast(
            when (maxConn) {
                1 -> "This line allows 1 live connection — already used on other panes."
                null, 0 -> "No connection slots left on this line."
                else -> "This line allows $maxConn live connections — no slots left on other panes."
            }
        )
    } else {
        playing.value = probe
        pick.value = MvPick.None
    }
}
