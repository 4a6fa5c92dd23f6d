// Stand-in for Media3's HlsMediaSource: an HLS playlist URI whose playlists and segments the stand-in
// player reads through the factory's data source.
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy?,
) : MediaSource {

    override fun getMediaItem() = mediaItem
    override fun getDataSourceFactory() = dataSourceFactory
    override fun getLoadErrorHandlingPolicy() = loadErrorHandlingPolicy

    // Chunkless preparation and the extractor factory concern demuxing, which the stand-in does not do.
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

        fun setAllowChunklessPreparation(allowChunklessPreparation: Boolean) = this
        fun setExtractorFactory(extractorFactory: DefaultHlsExtractorFactory) = this
        fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) =
            apply { this.loadErrorHandlingPolicy = loadErrorHandlingPolicy }

        fun createMediaSource(mediaItem: MediaItem) = HlsMediaSource(mediaItem, dataSourceFactory, loadErrorHandlingPolicy)
    }
}
