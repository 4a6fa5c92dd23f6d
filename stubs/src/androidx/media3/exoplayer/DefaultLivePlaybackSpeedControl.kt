// Stand-in for Media3's DefaultLivePlaybackSpeedControl: the stand-in player always plays at speed 1,
// so the settings are not used.
package androidx.media3.exoplayer

class DefaultLivePlaybackSpeedControl private constructor() {
    class Builder {
        fun setMinPlaybackSpeed(minPlaybackSpeed: Float) = this
        fun setMaxPlaybackSpeed(maxPlaybackSpeed: Float) = this
        fun setProportionalControlFactor(proportionalControlFactor: Float) = this
        fun setTargetLiveOffsetIncrementOnRebufferMs(targetLiveOffsetIncrementOnRebufferMs: Long) = this
        fun setMinPossibleLiveOffsetSmoothingFactor(minPossibleLiveOffsetSmoothingFactor: Float) = this
        fun build() = DefaultLivePlaybackSpeedControl()
    }
}
