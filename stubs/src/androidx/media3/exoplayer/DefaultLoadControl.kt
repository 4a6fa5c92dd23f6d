// Stand-in for Media3's DefaultLoadControl: the stand-in player keeps no media buffer, so the buffer
// sizes set on the builder are not used.
package androidx.media3.exoplayer

class DefaultLoadControl private constructor() : LoadControl {
    class Builder {
        fun setBufferDurationsMs(
            minBufferMs: Int,
            maxBufferMs: Int,
            bufferForPlaybackMs: Int,
            bufferForPlaybackAfterRebufferMs: Int,
        ) = this
        fun setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds: Boolean) = this
        fun setBackBuffer(backBufferDurationMs: Int, retainBackBufferFromKeyframe: Boolean) = this
        fun build() = DefaultLoadControl()
    }
}
