// Stand-in for Media3's Player: the playback states and the Listener callbacks the app overrides.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
