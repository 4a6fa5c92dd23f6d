// Stand-in for Media3's MediaItem: a URI and, for live items, the live offsets; made with MediaItem.Builder.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
    val localConfiguration: LocalConfiguration?,
    // null when the item was given no live configuration
    val liveConfiguration: LiveConfiguration?,
) {
    class LocalConfiguration internal constructor(val uri: Uri)

    /**
     * Media3's LiveConfiguration also carries minimum and maximum playback speeds; only the three
     * offsets exist here.
     */
    class LiveConfiguration private constructor(val targetOffsetMs: Long, val minOffsetMs: Long, val maxOffsetMs: Long) {
        class Builder {
            private var targetOffsetMs = C.TIME_UNSET
            private var minOffsetMs = C.TIME_UNSET
            private var maxOffsetMs = C.TIME_UNSET

            fun setTargetOffsetMs(targetOffsetMs: Long) = apply { this.targetOffsetMs = targetOffsetMs }
            fun setMinOffsetMs(minOffsetMs: Long) = apply { this.minOffsetMs = minOffsetMs }
            fun setMaxOffsetMs(maxOffsetMs: Long) = apply { this.maxOffsetMs = maxOffsetMs }
            fun build() = LiveConfiguration(targetOffsetMs, minOffsetMs, maxOffsetMs)
        }
    }

    class Builder {
        private var uri: String? = null
        private var liveConfiguration: LiveConfiguration? = null

        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setLiveConfiguration(liveConfiguration: LiveConfiguration) = apply { this.liveConfiguration = liveConfiguration }
        /**
         * With no live configuration set, Media3 gives LiveConfiguration.UNSET, so its
         * liveConfiguration is never null; this stub passes the null on.
         */
        fun build() = MediaItem(uri?.let { LocalConfiguration(Uri.parse(it)) }, liveConfiguration)
    }

    companion object {
        fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()
    }
}
