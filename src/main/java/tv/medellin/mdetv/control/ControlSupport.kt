package tv.medellin.mdetv.control

import java.security.MessageDigest

/** The panel removed this device or revoked its token (401/410). */
class GoneException : Exception("This device was removed from the control panel")

/** Hex SHA-256 of [s]. */
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** Channel ids look like "playlist:tvg-id:n"; they are not names to show. */
fun looksLikeChannelId(s: String): Boolean = s.count { it == ':' } >= 2 && s.substringAfterLast(':').all { it.isDigit() }

/** The label the panel shows for what plays: the name, else the guide name; never a raw id. */
fun playingLabel(name: String?, tvgName: String? = null): String =
    listOf(name, tvgName).firstOrNull { !it.isNullOrBlank() && !looksLikeChannelId(it.trim()) }?.trim().orEmpty()

/** "label · playlist", or the label alone without a playlist name. */
fun watchingLabel(playlistName: String?, label: String): String =
    if (playlistName.isNullOrBlank()) label else "$label · $playlistName"
