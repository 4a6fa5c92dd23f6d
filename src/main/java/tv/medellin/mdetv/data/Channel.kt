package tv.medellin.mdetv.data

import kotlinx.serialization.Serializable

/** One live channel of a playlist. */
@Serializable
data class Channel(
    val id: String,
    val playlistId: String,
    val number: Int,
    val name: String,
    val group: String,
    val logo: String?,
    val streamUrl: String,
    val tvgId: String?,
    val tvgName: String?,
    val userAgent: String?,
)

/** A named group of channels, as the live list and the guide show it. */
data class ChannelGroup(val name: String, val channels: List<Channel>)

/** A parsed playlist: its channels and the guide URLs its header names. */
data class M3uResult(val channels: List<Channel>, val epgUrls: List<String>)
