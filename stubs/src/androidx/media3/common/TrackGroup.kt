// Stand-in for Media3's TrackGroup: tracks of one type (audio or text) that the player can pick from.
package androidx.media3.common

class TrackGroup(val type: Int, private val formats: List<Format>) {
    val length: Int get() = formats.size

    fun getFormat(index: Int) = formats[index]
}
