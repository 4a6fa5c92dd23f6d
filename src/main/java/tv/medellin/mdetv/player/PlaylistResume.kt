package tv.medellin.mdetv.player

object PlaylistResume {
    /** A hub hit: the content id and its category. */
    data class Hit(val id: String, val category: String)
}
