/*
 * Builds and owns a single ExoPlayer and drives it for live IPTV, on-demand items and files still
 * being written, along with caption and audio track choices. Construction reads the buffer preset
 * once and wires an OkHttp source, fronted by the LiveTimeshift ring's read-only cache when the
 * ring is enabled. HLS URIs go to an HLS factory and everything else to the default factory.
 * play() chooses per call between the growing-file path, a fresh or resumed ring, and plain
 * playback, and each path ends by calling applyTrackPrefs. Settings listeners and the tracks
 * listener also call applyTrackPrefs, and the applyingPrefs flag keeps those calls from nesting.
 * captionsOn is the shared caption state that cycleCc, selectText and the listeners change and
 * mirror into cc_enabled.
 */
package tv.medellin.mdetv.player

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.OkHttpClient

import tv.medellin.mdetv.MainActivity
import tv.medellin.mdetv.data.DiskTimeshift
import tv.medellin.mdetv.data.Settings
import tv.medellin.mdetv.data.XtreamJson

/**
 * One ExoPlayer shared by the whole app. Screens bind their PlayerView to it.
 */
class PlayerHolder(private val context: MainActivity, private val http: OkHttpClient, private val settings: Settings) {

    /**
     * Set while applyTrackPrefs or selectText is writing track parameters; a nested
     * applyTrackPrefs call made in that window returns at once.
     */
    @Volatile private var applyingPrefs = false
    /**
     * Elapsed-realtime stamp of the last accepted cycleCc, used to drop presses that arrive within
     * 280 ms of it.
     */
    @Volatile private var lastCcCycleAt = 0L
    /**
     * Read by the network factory each time it creates a source, so a value set by play() affects
     * every load made after that call; a null or blank user agent falls back to this default.
     */
    private var userAgent: String = "MDETV/1.0"

    // Real timeshift for LIVE IPTV: one fetcher captures the stream into an
    // on-disk HLS ring; live plays read that ring so scrub-back works.
    val timeshift = LiveTimeshift(context, http)

    /**
     * Builds a fresh OkHttp source per request and reads userAgent at that moment, not at
     * construction.
     */
    private val network = DataSource.Factory {
        OkHttpDataSource.Factory(http).setUserAgent(userAgent).createDataSource()
    }

    /**
     * Must come after network and timeshift, which build() captures. The applyTrackPrefs here runs
     * before captionsOn below is assigned, so it reads false and adds no caption override; later
     * calls see the real value.
     */
    val exo: ExoPlayer = build().also { applyTrackPrefs(it) }

    /**
     * cc_enabled wins when it holds exactly "true" or "false". Any other value falls back to on
     * when a default caption language is set, e.g. cc_enabled empty and default_cc_language "es"
     * gives true.
     */
    var captionsOn: Boolean = settings.raw("cc_enabled").takeIf { it == "true" || it == "false" }
        ?.let { it == "true" }
        ?: settings.raw("default_cc_language").isNotBlank()

    // Views to keep in sync on caption style changes.
    val subtitleViews = CopyOnWriteArrayList<SubtitleView>()
    /**
     * Copy-on-write lists let play(), halt() and the settings listener iterate while screens bind
     * or unbind views, without a concurrent modification error.
     */
    val boundViews = CopyOnWriteArrayList<PlayerView>()

    // Read at seek/load time: true while the progressive file is still being written.
    var growingFile: () -> Boolean = { false }

    /**
     * Registered after exo and captionsOn exist, so both callbacks can use them from their first
     * call.
     */
    init {
        exo.addListener(object : Player.Listener {
            // Runs once an item's tracks are known; only then can a caption track be matched, so
            // the applyTrackPrefs from play() may have found nothing to select.
            override fun onTracksChanged(tracks: Tracks) {
                // Re-apply prefs when captions are on but no caption track ended up selected.
                if (captionsOn && textChoices().none { it.selected }) applyTrackPrefs(exo)
                logCc("tracksChanged")
            }
        })
        // Branches are tried in order and at most one runs per changed key. Keys not listed are
        // ignored here; audio_decoder, for example, is only read when the player is built.
        settings.listeners.add { key: String ->
            when {
                key == "default_cc_language" -> {
                    val on = settings.raw("default_cc_language").isNotBlank()
                    captionsOn = on
                    // Writes cc_enabled only when it differs; the resulting cc_enabled change then
                    // finds captionsOn already matching and does nothing.
                    if (settings.raw("cc_enabled") != on.toString()) settings.setRaw("cc_enabled", on.toString())
                    applyTrackPrefs(exo)
                }
                // Only switches captions on; clearing always_show_cc leaves them as they are.
                key == "always_show_cc" && settings.raw("always_show_cc") == "true" && !captionsOn -> {
                    captionsOn = true; applyTrackPrefs(exo)
                }
                // cc_enabled is string-backed; anything but "true"/"false" is ignored.
                key == "cc_enabled" -> settings.raw("cc_enabled").let { v ->
                    if ((v == "true" || v == "false") && (v == "true") != captionsOn) {
                        captionsOn = v == "true"; applyTrackPrefs(exo)
                    }
                }
                // applyTrackPrefs reads the audio language fresh, so no other state needs
                // updating.
                key == "default_audio_language" -> applyTrackPrefs(exo)
                // Moves or resizes the ring but does not rebuild exo, so the load-control preset
                // picked in build() stays for this holder's lifetime.
                key == "buffer_size" -> reevaluateTimeshift()
                // Restyles the subtitle view of every bound PlayerView and every registered
                // SubtitleView from the current settings.
                key == "subtitles_font_size" || key == "subtitles_background" || key == "subtitles_font_color" -> {
                    boundViews.forEach { it.subtitleView?.let { s -> CaptionLooks.apply(s, settings) } }
                    subtitleViews.forEach { s -> CaptionLooks.apply(s, settings) }
                }
            }
        }
        // The ring follows buffer_size from the start, and again on each change above.
        reevaluateTimeshift()
    }

    /**
     * Called once, from the exo initializer, so every setting read here is fixed for the player's
     * lifetime.
     */
    private fun build(): ExoPlayer {
        // Durations in milliseconds: minimum and maximum buffered, buffered needed before playback
        // starts, and buffered needed after a rebuffer.
        data class Buf(val min: Int, val max: Int, val start: Int, val rebuf: Int)

        // Unknown or missing values use the 10 s to 20 s preset. "small5", for example, buffers 8
        // to 15 s and starts after 1 s is buffered; "live200" starts after 800 ms.
        val b = when (settings.raw("buffer_size")) {
            "extra60" -> Buf(30_000, 90_000, 1500, 2000)
            "small5" -> Buf(8000, 15_000, 1000, 1800)
            "big30" -> Buf(15_000, 45_000, 1500, 2000)
            "live200" -> Buf(8000, 15_000, 800, 1500)
            else -> Buf(10_000, 20_000, 1200, 1800)
        }
        // Time thresholds win over byte targets. The back buffer keeps as much as the maximum
        // forward buffer, 20 s in the default preset, and is retained from keyframes, so short
        // seeks back need no reload.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(b.min, b.max, b.start, b.rebuf)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(b.max, true)
            .build()

        // Software audio decoding: prefer the ffmpeg renderer over MediaCodec;
        // otherwise ffmpeg is only used as a fallback.
        val softwareAudio = settings.raw("audio_decoder") == "software"
        // Decoder fallback lets a failing codec hand over to the next one. The ffmpeg extension
        // renderers are enabled in both modes; only their priority changes.
        val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
            .setExtensionRendererMode(
                if (softwareAudio) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
            )
        // Shows in the log whether the ffmpeg audio extension is loaded, so it is clear whether
        // the software preference can take effect.
        Log.i("MDETV", "ffmpeg audio available=${FfmpegLibrary.isAvailable()} version=${FfmpegLibrary.getVersion()} first=$softwareAudio")

        // Declare the CEA-608/708 caption channels so TS streams expose them
        // even without a caption descriptor.
        val declaredCaptions = listOf(
            Format.Builder()
                .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
                .setId(1).setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setLanguage("und").build(),
            Format.Builder()
                .setSampleMimeType(MimeTypes.APPLICATION_CEA708)
                .setId(2)
                .setLanguage("und").build(),
        )
        // The TS flags detect access units and let non-IDR keyframes start decoding.
        // Constant-bitrate seeking is always on, so progressive files without an index can still
        // be seeked by byte estimate.
        val extractor = DefaultExtractorsFactory()
            .setSubtitleParserFactory(DefaultSubtitleParserFactory())
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
            )
            .setTsSubtitleFormats(declaredCaptions)
            .setConstantBitrateSeekingEnabled(true)
            .setConstantBitrateSeekingAlwaysEnabled(true)

        // Network source, fronted by the timeshift ring when timeshift is on.
        val cached = DataSource.Factory {
            // A new upstream for each created source. The lambda runs per load, so
            // timeshift.enabled is checked each time rather than once.
            val upstream = network.createDataSource()
            if (timeshift.enabled) {
                // Read-only: the timeshift pump is the only writer of the cache.
                val fromCache = CacheDataSource.Factory()
                    .setCache(timeshift.cache)
                    .setUpstreamDataSourceFactory { upstream }
                    .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .setCacheWriteDataSinkFactory(null)
                    .createDataSource()
                // Hands both the direct network source and the ring reader to PlaylistAwareCache.
                LiveTimeshift.PlaylistAwareCache(upstream, fromCache)
            } else upstream
        }

        // One policy object is shared by both factories; errors the default policy counts as
        // retryable are retried with the short delays defined below.
        val retryPolicy = LiveIoRetryPolicy(8)
        // Non-HLS items use these TS-aware extractors and, through cached, the ring when it is on.
        val dmf = DefaultMediaSourceFactory(context, extractor)
            .setLoadErrorHandlingPolicy(retryPolicy)
            .setDataSourceFactory(cached)
            .setSubtitleParserFactory(DefaultSubtitleParserFactory())
        // Chunkless preparation can finish from playlist attributes when they are enough. The TS
        // caption descriptors are overridden, and HDMV DTS audio streams are enabled.
        val hlsFactory = HlsMediaSource.Factory(cached)
            .setAllowChunklessPreparation(true)
            .setLoadErrorHandlingPolicy(retryPolicy)
            .setExtractorFactory(
                DefaultHlsExtractorFactory(
                    DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS or
                        DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS,
                    true,
                ).setSubtitleParserFactory(DefaultSubtitleParserFactory())
            )

        // .m3u8 items go to native HLS, everything else to DefaultMediaSourceFactory.
        val mediaSourceFactory = LiveMediaFactory(hlsFactory, dmf)
        // The live offset is steered by playback speed between 0.97x and 1.03x; each rebuffer
        // moves the target offset 500 ms further back.
        return ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(
                DefaultLivePlaybackSpeedControl.Builder()
                    .setMinPlaybackSpeed(0.97f)
                    .setMaxPlaybackSpeed(1.03f)
                    .setProportionalControlFactor(0.05f)
                    .setTargetLiveOffsetIncrementOnRebufferMs(500)
                    .setMinPossibleLiveOffsetSmoothingFactor(0.999f)
                    .build()
            )
            .build()
    }

    /**
     * protect plays a file still being written and returns early. A live item with the ring
     * enabled goes through the ring, reusing it when resuming. Anything else stops the ring and
     * plays the URI directly, and a VOD item always starts at resumeMs.
     */
    fun play(uri: String, ua: String?, resumeMs: Long, live: Boolean = false, protect: Boolean = false) {
        // Undoes the mute that halt() applies.
        exo.volume = 1f
        boundViews.forEach { pv ->
            pv.visibility = View.VISIBLE
            // Reattaches views that were cleared or pointed at another player and shows any view a
            // screen hid.
            if (pv.player !== exo) pv.player = exo
        }
        // Set before any source is created, so the player's network sources and the ring's fetcher
        // both use it.
        userAgent = ua?.takeIf { it.isNotBlank() } ?: "MDETV/1.0"
        timeshift.userAgent = userAgent
        if (settings.raw("always_show_cc") == "true" && !captionsOn) {
            captionsOn = true; applyTrackPrefs(exo)
        }
        // Reset for every non-protected item, so atGrowingEdge and seekBy stop treating it as a
        // growing file; a protected play keeps whatever predicate the caller has set.
        if (!protect) growingFile = { false }   // the caller swaps the real one in
        if (protect) {
            // Progressive file that is still being written: read it through the growing-file source.
            timeshift.stop()
            // Same TS flags as build() but without the declared CEA channels, on its own source,
            // so neither the ring nor the network is involved.
            val extractors = DefaultExtractorsFactory()
                .setSubtitleParserFactory(DefaultSubtitleParserFactory())
                .setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                )
                .setConstantBitrateSeekingEnabled(true)
                .setConstantBitrateSeekingAlwaysEnabled(true)
            // The factory lambda reads growingFile each time it creates a source, so a predicate
            // assigned after this call reaches later reads.
            val source = ProgressiveMediaSource.Factory(DataSource.Factory { GrowingFileDataSource(growingFile) }, extractors)
                .createMediaSource(MediaItem.fromUri(uri))
            // A resumeMs of 0 or below starts at the default position.
            exo.setMediaSource(source, if (resumeMs > 0) resumeMs else C.TIME_UNSET)
            exo.prepare()
            exo.playWhenReady = true
            applyTrackPrefs(exo)
            return
        }
        // The ring counts as holding data when its playlist file is over 32 bytes or its cache
        // holds more than 64,000 bytes; a cache that throws counts as empty.
        val ringReady = timeshift.enabled && (
            (timeshift.playlistFile.exists() && timeshift.playlistFile.length() > 32) ||
                try { timeshift.cache.cacheSpace > 64_000L } catch (e: Exception) { false }
            )
        // Resume a live feed at the saved position from the ring that is already recording.
        val resume = live && resumeMs > 0 && ringReady
        // Replaced below by the local ring playlist for HLS live items.
        var target = uri
        val liveConfig = if (live && timeshift.enabled) {
            // Fresh start: the old capture and playlist are dropped, so the previous channel's
            // segments do not mix with this one.
            if (!resume) {
                timeshift.stop()
                timeshift.stop()
                if (timeshift.enabled && uri.isNotBlank()) {
                    timeshift.segs.clear()
                    try { timeshift.playlistFile.delete() } catch (e: Exception) {}
                    // Starts capturing the new URI; this is skipped for a blank URI.
                    timeshift.resumePump(uri)
                }
                // give the first segment files a beat to land before the
                // player loads the .m3u8
                val deadline = System.currentTimeMillis() + 6000
                // Blocks the calling thread for up to 6 s, polling every 50 ms (about 120 checks
                // at most). An interrupt ends the wait early, and play continues with whatever the
                // ring holds.
                while (System.currentTimeMillis() < deadline) {
                    // An HLS ring waits for its playlist: the cache may still hold an earlier channel's bytes.
                    val ready = (timeshift.playlistFile.exists() && timeshift.playlistFile.length() > 32) ||
                        !uri.contains(".m3u8", ignoreCase = true) && timeshift.cache.cacheSpace > 64_000L
                    if (ready) break
                    try { Thread.sleep(50) } catch (e: InterruptedException) { break }
                }
            } else {
                // Resume: the ring already holds the saved position, so capture continues without
                // clearing it.
                timeshift.resumePump(uri)
            }
            // If no playlist file exists yet, the item keeps the original remote URI.
            if (uri.contains(".m3u8", ignoreCase = true) && timeshift.playlistFile.exists()) {
                target = Uri.fromFile(timeshift.playlistFile).toString()
            }
            // Lets the player sit as far behind live as the ring holds, never under 60 s:
            // maxSeconds 7200 allows 7,200,000 ms, and maxSeconds 0 allows 60,000 ms.
            val liveMs = maxOf(60, timeshift.maxSeconds) * 1000L
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(10_000).setMinOffsetMs(3000).setMaxOffsetMs(liveMs).build()
        } else {
            // Covers VOD and live without a ring. The 18 s cap matters only for live items,
            // because the configuration is attached only when live is true.
            timeshift.stop()
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(10_000).setMinOffsetMs(3000).setMaxOffsetMs(18_000).build()
        }
        val item = MediaItem.Builder().setUri(target)
            .apply { if (live) setLiveConfiguration(liveConfig) }.build()
        // A VOD item starts at resumeMs (its saved progress); live starts at its default position, the live
        // edge, unless it resumes in the ring.
        exo.setMediaItem(item, if (resume || !live) resumeMs else C.TIME_UNSET)
        exo.prepare()
        exo.playWhenReady = true
        // Called after prepare, when tracks are often not known yet; the tracks listener can
        // re-apply once they arrive.
        applyTrackPrefs(exo)
    }

    // Points the timeshift ring at the largest storage volume and sizes it from the setting.
    fun reevaluateTimeshift(setting: String = settings.raw("buffer_size")) {
        // If volume is null, the ring directory becomes a path relative to the process working
        // directory and free space counts as 0 MB.
        val volume = XtreamJson.measure(context.filesDir, true)
        XtreamJson.usbVolume(context)
        XtreamJson.purgeUsbTimeshift(context)
        val dir = File(volume?.filesDir ?: File("."), "timeshift")
        dir.mkdirs()
        // Canonical paths resolve symlinks and relative parts; if resolving throws, the raw
        // absolute paths are compared instead.
        val same = try {
            dir.canonicalPath == timeshift.root.canonicalPath
        } catch (e: Exception) {
            dir.absolutePath == timeshift.root.absolutePath
        }
        // Moving the ring stops capture and releases the old cache before a new SimpleCache opens,
        // since an open SimpleCache holds its folder.
        if (!same) {
            timeshift.stop()
            try { timeshift.cache.release() } catch (e: Exception) {}
            timeshift.root = dir
            val exoDir = File(timeshift.root, "exo")
            exoDir.mkdirs()
            // An evictor limit of Long.MAX_VALUE means this cache never trims itself by size.
            timeshift.cache = SimpleCache(exoDir, LeastRecentlyUsedCacheEvictor(Long.MAX_VALUE), timeshift.db)
            Log.i("MDETV-timeshift", "cache dir ${timeshift.root.absolutePath}")
        }
        // Whole megabytes of 1,048,576 bytes, rounded down.
        val freeMb = (volume?.freeBytes ?: 0L) / 1048576
        val hours = DiskTimeshift.hoursFromSetting(setting)
        val maxHours = DiskTimeshift.maxHours(freeMb)
        // A disk setting is capped by free space: asking for 6 hours when maxHours is 2 gives
        // "2h". A non-disk setting is kept only if it is a RAM key; everything else becomes
        // "default".
        val effective = when {
            hours <= 0 -> if (DiskTimeshift.RamKeys.contains(setting)) setting else "default"
            maxHours > 0 -> "${minOf(hours, maxHours)}h"
            else -> "default"
        }
        val effectiveHours = DiskTimeshift.hoursFromSetting(effective)
        // 4 GiB of ring per hour: 2 effective hours give 8,589,934,592 bytes and 7,200 seconds,
        // and zero or fewer hours give 0 for both.
        timeshift.maxBytes = if (effectiveHours > 0) 4294967296L * effectiveHours else 0L
        timeshift.maxSeconds = if (effectiveHours <= 0) 0 else effectiveHours * 3600
        val enabled = effectiveHours > 0
        // A disabled ring stops its fetcher; an enabled one is left running or idle as it was.
        if (!enabled) timeshift.stop()
        timeshift.enabled = enabled
    }

    /**
     * Rebuilds track parameters from the settings and captionsOn, and with captions on sets the
     * textOverride pick as the text override. p is the player to change.
     */
    fun applyTrackPrefs(p: ExoPlayer) {
        if (applyingPrefs) return                 // guard: no set→listener→set loop
        applyingPrefs = true
        try {
            // Used as the preferred text language and as the prefix textOverride matches.
            val lang = settings.raw("default_cc_language")
            // A blank language becomes null, meaning no preference.
            val params = p.trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(settings.raw("default_audio_language").takeIf { it.isNotBlank() })
                .setPreferredTextLanguage(lang.takeIf { it.isNotBlank() })
                // CEA-608 off the TS comes with language "und".
                .setSelectUndeterminedTextLanguage(captionsOn)
                .setPreferredTextRoleFlags(
                    C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_SUBTITLE or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND
                )
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsOn)
                // Never leave a stale caption-track override behind.
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.DEFAULT
                )
                .apply {
                    // With captions off, no override is set and the text type stays disabled. With
                    // no caption track known yet, textOverride gives null and only the preferences
                    // apply.
                    if (!captionsOn) return@apply
                    textOverride(lang)?.let { setOverrideForType(it) }
                }
                .build()
            // The flag blocks re-entry during this assignment; a tracks change reported after
            // finally runs re-applies normally.
            p.trackSelectionParameters = params
        } finally {
            applyingPrefs = false
        }
    }

    /**
     * True only for a growing file near its written end. An unknown or non-positive duration
     * counts as the edge; otherwise the position must be within 2.5 s, e.g. duration 60,000 ms and
     * position 57,500 ms.
     */
    fun atGrowingEdge(): Boolean {
        if (!growingFile()) return false
        val dur = exo.duration
        return dur == C.TIME_UNSET || dur <= 0 ||
            exo.currentPosition >= dur - 2500
    }

    /**
     * Lists every audio track across all groups in group order; the indices point into
     * currentTracks and go stale once tracks change. Labels fall back from label to language to
     * "Audio n", where n counts the entries listed so far.
     */
    fun audioChoices(): ArrayList<AudioChoice> {
        val out = ArrayList<AudioChoice>()
        val groups = exo.currentTracks.groups
        for (gi in 0 until groups.size) {
            val g = groups[gi]
            if (g.type != C.TRACK_TYPE_AUDIO) continue
            for (ti in 0 until g.length) {
                val f = g.getTrackFormat(ti)
                val label = f.label?.takeIf { it.isNotBlank() }
                    ?: f.language?.takeIf { it.isNotBlank() }
                    ?: "Audio ${out.size + 1}"
                out.add(AudioChoice(gi, ti, label, g.isTrackSelected(ti)))
            }
        }
        return out
    }

    /**
     * Moves to the next listed audio track, wrapping to the first after the last or when none is
     * selected: with three tracks and the third selected, the first is chosen. With fewer than two
     * tracks nothing changes, and the only label or null is returned.
     */
    fun cycleAudio(): String? {
        val choices = audioChoices()
        if (choices.size < 2) return choices.firstOrNull()?.label
        val cur = choices.indexOfFirst { it.selected }
        val next = choices[if (cur >= 0) (cur + 1) % choices.size else 0]
        val group = exo.currentTracks.groups[next.groupIndex]
        // This audio override survives later applyTrackPrefs calls, which clear only text
        // overrides.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, next.trackIndex))
            .build()
        return next.label
    }

    /**
     * Steps through captions as off, first track, each later track, then off again; with two
     * tracks that is off, track 1, track 2, off. Returns the text to show.
     */
    fun cycleCc(): String {
        val now = SystemClock.elapsedRealtime()
        // Ignore key repeats that arrive right after a cycle.
        if (now - lastCcCycleAt < 280L) return if (captionsOn) "CC on" else "CC off"
        lastCcCycleAt = now
        val choices = textChoices()
        // Captions count as on here only if a listed track is actually selected; captionsOn true
        // with nothing selected is handled like off and restarts at the first track.
        if (captionsOn && choices.any { it.selected }) {
            val cur = choices.indexOfFirst { it.selected }
            if (cur >= 0 && cur < choices.size - 1) {
                val next = choices[cur + 1]
                selectText(next)
                logCc("cycle next ${next.label}")
                return "CC on"
            }
            // Past the last track, captions turn off and cc_enabled is stored as false.
            captionsOn = false
            if (settings.raw("cc_enabled") != "false") settings.setRaw("cc_enabled", "false")
            applyTrackPrefs(exo)
            logCc("cycle off")
            return "CC off"
        }
        // applyTrackPrefs sets the language-based pick first, then selectText forces the first
        // listed track, so the cycle starts at the top of the list whenever tracks exist.
        captionsOn = true
        if (settings.raw("cc_enabled") != "true") settings.setRaw("cc_enabled", "true")
        applyTrackPrefs(exo)
        choices.firstOrNull()?.let { selectText(it) }
        logCc("cycle on")
        return "CC on"
    }

    /**
     * Full stop for leaving playback: the ring stops, output is muted and items are cleared. Views
     * stay bound and visible so the next play() can reuse them, and play() restores the volume.
     */
    fun halt() {
        Log.i("MDETV", "halt playback playing=${exo.isPlaying} state=${exo.playbackState} pos=${exo.currentPosition}")
        timeshift.stop()
        exo.volume = 0f
        exo.playWhenReady = false
        exo.pause()
        exo.stop()
        exo.clearMediaItems()
        boundViews.forEach { pv ->
            if (pv.player !== exo) pv.player = exo
            pv.visibility = View.VISIBLE
        }
    }

    /**
     * Each entry is label/mime, with * marking a selected track; the override count covers all
     * track types, audio included.
     */
    fun logCc(msg: String) {
        val summary = textChoices().joinToString { c ->
            val mime = exo.currentTracks.groups.getOrNull(c.groupIndex)
                ?.getTrackFormat(c.trackIndex)?.sampleMimeType ?: "?"
            "${c.label}/$mime${if (c.selected) "*" else ""}"
        }
        Log.i("MDETV-CC", "$msg enabled=$captionsOn override=${exo.trackSelectionParameters.overrides.size} [$summary]")
    }

    /** Timeshift: one step back. */
    fun rewind() = seekBy(-seekStepMs())

    /** Back to the live edge (seekBy never passes it). */
    fun seekToLive() = seekBy(Long.MAX_VALUE / 2)

    /**
     * Does nothing if the group index is out of range for the current tracks, e.g. after the item
     * changed.
     */
    fun selectAudio(choice: AudioChoice) {
        val group = exo.currentTracks.groups.getOrNull(choice.groupIndex) ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, choice.trackIndex))
            .build()
    }

    /**
     * Relative seek kept at or above 0, at most the duration when it is known, and at most the
     * default position for a live window. seekToLive passes Long.MAX_VALUE / 2 so adding the
     * position cannot overflow. At 5,000 ms with a 10,000 ms rewind step, the target of -5,000
     * becomes 0.
     */
    fun seekBy(deltaMs: Long) {
        // With no item loaded there is nothing to seek.
        if (exo.currentTimeline.isEmpty) return
        val window = Timeline.Window()
        exo.currentTimeline.getWindow(exo.currentMediaItemIndex, window)
        val target = exo.currentPosition + deltaMs
        val durationKnown = window.durationMs != C.TIME_UNSET && window.durationMs >= 0
        var pos = if (durationKnown) target.coerceIn(0L, window.durationMs) else target.coerceAtLeast(0L)
        // Never seek past the live edge or the written end of a growing file.
        if (window.isLive() && window.defaultPositionMs != C.TIME_UNSET) {
            pos = pos.coerceAtMost(window.defaultPositionMs)
        } else if (growingFile() && durationKnown) {
            pos = pos.coerceAtMost(window.durationMs)
        }
        exo.seekTo(pos)
    }

    /**
     * ff_bw_speed is in seconds; zero or below falls back to 10, giving 10,000 ms.
     */
    fun seekStepMs(): Long = (settings.int("ff_bw_speed").takeIf { it > 0 } ?: 10) * 1000L

    /**
     * Forces one caption track: captions on, text re-enabled, undetermined languages allowed, and
     * any earlier text override replaced. The flag makes any applyTrackPrefs reached during the
     * cc_enabled write return at once instead of undoing the override.
     */
    fun selectText(choice: TextChoice) {
        val group = exo.currentTracks.groups.getOrNull(choice.groupIndex) ?: return
        applyingPrefs = true
        try {
            captionsOn = true
            if (settings.raw("cc_enabled") != "true") settings.setRaw("cc_enabled", "true")
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, choice.trackIndex))
                .build()
        } finally {
            applyingPrefs = false
        }
    }

    /**
     * Unlike halt(), this keeps the media items and volume, so a later prepare can restart the
     * same item.
     */
    fun stop() {
        timeshift.stop()
        exo.playWhenReady = false
        exo.stop()
    }

    // The caption tracks the stream actually carries.
    fun textChoices(): ArrayList<TextChoice> {
        // Lists only formats that isCaptionFormat accepts; the indices refer to currentTracks at
        // call time.
        val out = ArrayList<TextChoice>()
        val groups = exo.currentTracks.groups
        for (gi in 0 until groups.size) {
            val g = groups[gi]
            if (g.type != C.TRACK_TYPE_TEXT) continue
            for (ti in 0 until g.length) {
                val f = g.getTrackFormat(ti)
                if (!isCaptionFormat(f)) continue
                // Label order is the explicit label, then a language other than "und", then a name
                // from the mime type, then "CC n"; two unlabeled "und" CEA-608 tracks both read
                // "CEA-608".
                val label = f.label?.takeIf { it.isNotBlank() }
                    ?: f.language?.takeIf { it.isNotBlank() && it != "und" }
                    ?: when (f.sampleMimeType) {
                        "application/x-media3-cues" -> "CC"
                        "application/x-mp4-cea-608", "application/cea-608" -> "CEA-608"
                        "application/cea-708" -> "CEA-708"
                        else -> null
                    }
                    ?: "CC ${out.size + 1}"
                out.add(TextChoice(gi, ti, label, g.isTrackSelected(ti)))
            }
        }
        return out
    }

    // A track in the stored language wins; otherwise the best-ranked caption type.
    fun textOverride(lang: String): TrackSelectionOverride? {
        // Strict less-than keeps the earliest track of each rank, so of two CEA-608 tracks the
        // first in group order wins.
        var best: TrackSelectionOverride? = null
        var bestRank = Int.MAX_VALUE
        val groups = exo.currentTracks.groups
        for (gi in 0 until groups.size) {
            val g = groups[gi]
            if (g.type != C.TRACK_TYPE_TEXT) continue
            for (ti in 0 until g.length) {
                val f = g.getTrackFormat(ti)
                if (!isCaptionFormat(f)) continue
                val candidate = TrackSelectionOverride(g.mediaTrackGroup, ti)
                val language = f.language
                // Prefix match, so "en" matches "en-US"; the first matching track in group order
                // returns at once, ahead of any ranking.
                if (lang.isNotBlank() && language != null && language.startsWith(lang, ignoreCase = true)) {
                    return candidate
                }
                // Lower is better: media3 cues 0, CEA-608 1, CEA-708 2, any other caption format
                // 3.
                val rank = when (f.sampleMimeType) {
                    "application/x-media3-cues" -> 0
                    "application/x-mp4-cea-608", "application/cea-608" -> 1
                    "application/cea-708" -> 2
                    else -> 3
                }
                if (rank < bestRank) {
                    best = candidate
                    bestRank = rank
                }
            }
        }
        return best
    }

    // A screen's PlayerView shows this player; its SubtitleView takes the caption looks now and on each change.
    fun bindView(view: PlayerView) {
        // Attaching first lets the view show the current item at once.
        view.player = exo
        // addIfAbsent keeps a repeated bind from listing the same view twice.
        boundViews.addIfAbsent(view)
        view.subtitleView?.let { subtitleViews.addIfAbsent(it); CaptionLooks.apply(it, settings) }
    }

    fun unbindView(view: PlayerView) {
        // Detaches only if the view still shows this player, so a view another player has taken
        // over is left alone.
        if (view.player === exo) view.player = null
        boundViews.remove(view)
        view.subtitleView?.let { subtitleViews.remove(it) }
    }

    /**
     * Snapshot of one caption track: group and track indices into currentTracks at listing time, a
     * display label, and whether it was selected.
     */
    data class TextChoice(val groupIndex: Int, val trackIndex: Int, val label: String, val selected: Boolean)

    data class AudioChoice(val groupIndex: Int, val trackIndex: Int, val label: String, val selected: Boolean)

    // Short, capped retry delays so a flaky live socket recovers quickly.
    class LiveIoRetryPolicy(minimumLoadableRetryCount: Int) : DefaultLoadErrorHandlingPolicy(minimumLoadableRetryCount) {
        /**
         * The delay grows by 400 ms per error and caps at 2,000 ms: errors 1, 3 and 6 wait 400,
         * 1,200 and 2,000 ms. A TIME_UNSET from the default policy, meaning no retry, is kept.
         */
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            if (super.getRetryDelayMsFor(loadErrorInfo) == C.TIME_UNSET) return C.TIME_UNSET
            return minOf(loadErrorInfo.errorCount * 400L, 2000L)
        }

        /**
         * Eight retries for every data type.
         */
        override fun getMinimumLoadableRetryCount(dataType: Int): Int = 8
    }

    /**
     * Picks the factory per item from its URI. Setters other than the load error policy return
     * this without changing either inner factory, so the subtitle parsers set in build() stay in
     * place.
     */
    class LiveMediaFactory(
        private val hls: HlsMediaSource.Factory,
        private val other: DefaultMediaSourceFactory,
    ) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val uri = mediaItem.localConfiguration?.uri
            // inferContentType decides by the URI, so a local .m3u8 file also goes to HLS; an item
            // without a local configuration goes to the default factory.
            val type = if (uri == null) C.CONTENT_TYPE_OTHER else Util.inferContentType(uri)
            if (type == C.CONTENT_TYPE_HLS) return hls.createMediaSource(mediaItem)
            return other.createMediaSource(mediaItem)
        }

        /**
         * Forwards the policy to both inner factories so HLS and other items retry the same way.
         */
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
            hls.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            other.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            return this
        }

        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = this

        /**
         * Reports the default factory's supported types.
         */
        override fun getSupportedTypes(): IntArray = other.supportedTypes

        override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): MediaSource.Factory = this

        override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): MediaSource.Factory = this

        override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): MediaSource.Factory = this
    }

    private companion object {
        /**
         * A null mime counts as a caption format, as does any text/ type and each listed
         * application subtitle format.
         */
        fun isCaptionFormat(format: Format): Boolean {
            val mime = format.sampleMimeType
            return mime == null || mime.startsWith("text", ignoreCase = true) ||
                mime == "application/cea-608" || mime == "application/cea-708" ||
                mime == "application/x-mp4-cea-608" ||
                mime == "application/x-media3-cues" || mime == "application/x-subrip" ||
                mime == "application/ttml+xml" ||
                mime == "application/x-quicktime-tx3g" || mime == "application/pgs" ||
                mime == "application/vobsub" || mime == "application/dvbsubs" ||
                mime == "text/vtt"
        }
    }
}
