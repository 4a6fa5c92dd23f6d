package tv.medellin.mdetv.ui

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import okhttp3.OkHttpClient
import tv.medellin.mdetv.data.Library

/**
 * Player for a single multiview tile. HLS (`m3u8`) streams are
 * played through an explicitly constructed `HlsMediaSource`;
 * everything else goes through the default media source factory.
 * Text tracks are disabled.
 *
 * `preferHls` lets the caller force the HlsMediaSource path
 * regardless of the URL.
 */
class TilePlayer(context: Context, client: OkHttpClient) {

    /** Per-tile Library wrapping the shared OkHttp client. */
    val network = Library(client)

    /** User agent used for this tile's stream requests. */
    var ua: String = "MDETV/1.0"

    /**
     * preferHls is declared below this initializer but is only read inside createMediaSource,
     * which never runs while the initializer does. Playback starts once 700 ms is buffered, or 1.2
     * s after a stall. Loading stops at 12 s of buffer and resumes below 4 s.
     */
    val exo: ExoPlayer = run {
        // Small-buffer load control for the tiles.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs                = */ 4_000,
                /* maxBufferMs                = */ 12_000,
                /* bufferForPlaybackMs        = */ 700,
                /* bufferForPlaybackAfterRebufferMs = */ 1_200,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val renderersFactory = DefaultRenderersFactory(context).apply {
            // If a decoder fails to initialize, the next matching decoder is tried.
            setEnableDecoderFallback(true)
            // Platform decoders only; bundled extension renderers are off.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        }
        // Custom data source factory bound to the tile's user agent.
        val dataSourceFactory = DataSource.Factory {
            // A new HTTP factory is built for every data source, so a change to ua applies to the
            // next load without rebuilding the player.
            DefaultHttpDataSource.Factory()
                .setUserAgent(ua)
                .setAllowCrossProtocolRedirects(true)
                .createDataSource()
        }
        // Default factory for .ts / .mp4 / etc. Keeps ExtractorsFactory
        // fallback behavior.
        val defaultMediaSourceFactory =
            DefaultMediaSourceFactory(context)
                .setDataSourceFactory(dataSourceFactory)
        // HLS-explicit factory for streams we know are m3u8.
        val hlsMediaSourceFactory =
            HlsMediaSource.Factory(dataSourceFactory)

        ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(object : MediaSource.Factory {
                override fun createMediaSource(mediaItem: MediaItem): MediaSource {
                    val ct = mediaItem.localConfiguration?.uri
                        ?.let { Util.inferContentType(it) } ?: C.CONTENT_TYPE_OTHER
                    // preferHls is read here, when a media item becomes a source, not at
                    // construction. A missing URI counts as CONTENT_TYPE_OTHER.
                    return if (preferHls || ct == C.CONTENT_TYPE_HLS) {
                        hlsMediaSourceFactory.createMediaSource(mediaItem)
                    } else {
                        defaultMediaSourceFactory.createMediaSource(mediaItem)
                    }
                }
                // Only the default factory's types are reported.
                override fun getSupportedTypes(): IntArray =
                    defaultMediaSourceFactory.supportedTypes
                override fun setDrmSessionManagerProvider(
                    drmSessionManagerProvider: androidx.media3.exoplayer.drm.DrmSessionManagerProvider,
                ): MediaSource.Factory = this
                override fun setLoadErrorHandlingPolicy(
                    loadErrorHandlingPolicy: androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy,
                ): MediaSource.Factory = this
            })
            .setLoadControl(loadControl)
            .build()
            .also { player ->
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                player.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // Errors are only logged; nothing here retries or releases the player.
                        Log.w(
                            "MDETV",
                            "multiview tile ${error.errorCodeName}: ${error.message}",
                        )
                    }
                })
            }
    }

    var muted: Boolean = true

    /** Forces the HlsMediaSource path regardless of the URL. */
    var preferHls: Boolean = false

    /** URL, user agent and HLS choice of the currently-loaded `MediaItem`. */
    var loadedUrl: String? = null
    var loadedUa: String? = null
    var loadedForceHls: Boolean = false

    /** True only when the URL, user agent or HLS choice differs from
     *  what is currently loaded. */
    fun needsLoad(url: String, ua: String?, preferHls: Boolean): Boolean {
        val safeUrl = url.trim()
        // A null or blank agent falls back to the same default as ua, and the URL is trimmed.
        // loadedUrl and loadedUa must be stored in this same form, or this always returns true.
        val safeUa = ua?.takeIf { it.isNotBlank() } ?: "MDETV/1.0"
        // Any "m3u8" substring counts, in any case. For example, "live.M3U8?t=1" gives true.
        val needHls = preferHls || safeUrl.contains("m3u8", ignoreCase = true)
        if (
            safeUrl == loadedUrl &&
            safeUa == loadedUa &&
            needHls == loadedForceHls
        ) return false
        return true
    }
}
