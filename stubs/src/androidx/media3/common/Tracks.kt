// Stand-in for Media3's Tracks: the track groups of the current item and which track of each is selected.
package androidx.media3.common

data class Tracks(val groups: List<Group>) {
    data class Group(val mediaTrackGroup: TrackGroup, private val selected: List<Boolean>) {
        val length: Int get() = mediaTrackGroup.length
        val type: Int get() = mediaTrackGroup.type

        fun getTrackFormat(trackIndex: Int) = mediaTrackGroup.getFormat(trackIndex)
        fun isTrackSelected(trackIndex: Int) = selected[trackIndex]
    }
}
