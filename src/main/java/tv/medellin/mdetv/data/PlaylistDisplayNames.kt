package tv.medellin.mdetv.data

/**
 * Entry equality compares both the id and the nickname.
 */
object PlaylistDisplayNames {
    /** A playlist id with its optional nickname. */
    data class Entry(val id: String, val nickname: String?)
}
