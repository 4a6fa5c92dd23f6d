// Stand-in for Media3's TrackSelectionOverride: forces one track of a group.
package androidx.media3.common

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, trackIndex: Int) {
    val trackIndices = listOf(trackIndex)
    val type: Int get() = mediaTrackGroup.type
}
