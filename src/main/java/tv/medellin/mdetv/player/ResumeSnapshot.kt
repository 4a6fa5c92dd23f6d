package tv.medellin.mdetv.player

object ResumeSnapshot {
    /** The playlist a resume refers to, and whether it is VOD-only. */
    data class PlaylistRef(val id: String, val vodOnly: Boolean)
}
