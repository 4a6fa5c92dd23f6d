// Stand-in for Media3's DefaultMediaSourceFactory: every item becomes a progressive source read through
// the data source factory set on it.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    /**
     * The context is ignored here, so the data source factory stays null until set, unlike Media3,
     * which builds a default one from the context.
     */
    public DefaultMediaSourceFactory(Context context) {}

    public DefaultMediaSourceFactory(Context context, DefaultExtractorsFactory extractorsFactory) {}

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        return new int[] {C.CONTENT_TYPE_OTHER};
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new ProgressiveMediaSource(mediaItem, dataSourceFactory, loadErrorHandlingPolicy);
    }
}
