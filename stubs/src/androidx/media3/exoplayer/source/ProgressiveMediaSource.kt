// Stand-in for Media3's ProgressiveMediaSource: one URI read from start to end through a data source.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory

class ProgressiveMediaSource internal constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy?,
) : MediaSource {

    override fun getMediaItem() = mediaItem
    override fun getDataSourceFactory() = dataSourceFactory
    override fun getLoadErrorHandlingPolicy() = loadErrorHandlingPolicy

    // There is no demuxing here, so the extractors are not used.
    class Factory(private val dataSourceFactory: DataSource.Factory, extractorsFactory: DefaultExtractorsFactory) {
        fun createMediaSource(mediaItem: MediaItem) = ProgressiveMediaSource(mediaItem, dataSourceFactory, null)
    }
}
