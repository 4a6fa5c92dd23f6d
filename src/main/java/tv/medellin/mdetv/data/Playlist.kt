package tv.medellin.mdetv.data

import kotlinx.serialization.Serializable

enum class PlaylistType { M3U, XTREAM }

/** A playlist the control panel assigns: an M3U URL, or an Xtream server with its account. */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val type: PlaylistType = PlaylistType.M3U,
    val username: String? = null,
    val password: String? = null,
    val userAgent: String? = null,
    val maxConnections: Int? = null,
    val nickname: String? = null,
)
