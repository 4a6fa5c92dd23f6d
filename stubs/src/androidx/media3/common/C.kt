// Stand-in for Media3's C: the constants the app reads.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1
    const val RESULT_END_OF_INPUT = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val CONTENT_TYPE_HLS = 2
    const val CONTENT_TYPE_OTHER = 4
    const val SELECTION_FLAG_DEFAULT = 1
    const val ROLE_FLAG_CAPTION = 1 shl 6
    const val ROLE_FLAG_SUBTITLE = 1 shl 7
    const val ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND = 1 shl 10
}
