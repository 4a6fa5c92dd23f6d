package tv.medellin.mdetv.data

import kotlinx.serialization.Serializable

/** A reminder to watch [title] on a channel when it starts. */
@Serializable
data class Reminder(
    val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
)

/** A saved multiview layout: the channel id of each pane. */
@Serializable
data class MultiviewPreset(val name: String, val panes: List<String>)

/** Playlists by name; equal names keep their order in [all]. */
fun List<Playlist>.sorted(all: List<Playlist>): List<Playlist> =
    sortedWith(compareBy({ it.name.lowercase() }, { all.indexOf(it) }))

/**
 * True when the panes on [playlistId] other than [index] already use all [maxConn] connections of
 * that line (no limit when the line names none).
 */
fun pickerBlocked(maxConn: Int?, playlistId: String, panes: List<Channel?>, index: Int): Boolean {
    if (maxConn == null) return false
    val others = panes.filterIndexed { i, c -> i != index && c?.playlistId == playlistId }.size
    return others >= maxConn
}
