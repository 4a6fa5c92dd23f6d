// Stand-in for Media3's MediaSource: an item and how the stand-in player reads it (the data source
// factory and the load error policy the app configured); Factory turns MediaItems into sources.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.text.SubtitleParser;

public interface MediaSource {
    MediaItem getMediaItem();

    // Stand-in only: what the player opens the item's URIs through.
    DataSource.Factory getDataSourceFactory();

    // Stand-in only: null when no policy was set, and then a failed load is not retried.
    LoadErrorHandlingPolicy getLoadErrorHandlingPolicy();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        int[] getSupportedTypes();

        default Factory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
            return this;
        }

        default Factory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
            return this;
        }

        default Factory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecsToParseWithinGopSampleDependencies) {
            return this;
        }
    }
}
