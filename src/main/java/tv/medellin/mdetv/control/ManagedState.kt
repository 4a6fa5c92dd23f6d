package tv.medellin.mdetv.control

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import tv.medellin.mdetv.data.Playlist

/** The device state the control panel hands out: playlists, settings, gates and commands. */
@Serializable
data class ManagedState(
    val version: Long = 0,
    val playlists: List<Playlist> = emptyList(),
    val settings: JsonObject? = null,
    val maintenance: Maintenance? = null,
    val deactivated: Boolean = false,
    val loginProblem: String? = null,
    val waitingProvider: String? = null,
    val minVersion: String? = null,
    val updateUrl: String? = null,
    val support: String? = null,
    val venueId: Int? = null,
    val venueName: String? = null,
    val multiview: Multiview? = null,
    val staffRestartAt: Long = 0,
    val supportAsk: SupportControl.Ask? = null,
    val supportLive: Boolean = false,
) {
    @Serializable
    data class Maintenance(val enabled: Boolean = false, val message: String? = null)

    /** A multiview pushed by the panel: channel ids per pane, kiosk flag, audio pane, and its end. */
    @Serializable
    data class Multiview(
        val at: Long = 0,
        val channels: List<String> = emptyList(),
        val kiosk: Boolean = false,
        val audio: Int = 0,
        val audioAt: Long = 0,
        val tileIndex: Int = -1,
        val tileAt: Long = 0,
        val endAt: Long = 0,
    )
}
