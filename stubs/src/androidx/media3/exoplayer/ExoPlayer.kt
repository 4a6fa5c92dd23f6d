// Stand-in for Media3's ExoPlayer: keeps the Player state (item, playWhenReady, playback state, a position
// that runs while playing, volume, track selection, timeline) and, once prepared, reads the item through
// the app's MediaSource factory and DataSource on a background thread; it decodes and shows nothing.
// Listener callbacks arrive on the main looper.
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor(private val mediaSourceFactory: MediaSource.Factory) : Player {

    // The load control and live speed control shape buffering and speed, which the stand-in does not have.
    class Builder(context: Context, renderersFactory: DefaultRenderersFactory) {
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = apply { this.mediaSourceFactory = mediaSourceFactory }
        fun setLoadControl(loadControl: LoadControl) = this
        fun setLivePlaybackSpeedControl(livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl) = this
        fun build() = ExoPlayer(mediaSourceFactory!!)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var source: MediaSource? = null
    private var loader: Thread? = null
    @Volatile private var generation = 0          // bumped whenever the current load is abandoned
    @Volatile private var state = Player.STATE_IDLE
    @Volatile private var wantPlay = false
    private var basePositionMs = 0L                // the position at baseAtMs; it runs on from there while playing
    private var baseAtMs = 0L
    private var toDefaultPosition = false          // started with C.TIME_UNSET: go to the window's default once known
    @Volatile private var groups = emptyList<TrackGroup>()
    @Volatile private var tracks = Tracks(emptyList())
    @Volatile private var timeline = Timeline.EMPTY

    var volume = 1f

    var playWhenReady: Boolean
        get() = wantPlay
        set(value) = change { wantPlay = value }

    val isPlaying: Boolean get() = wantPlay && state == Player.STATE_READY
    val playbackState: Int get() = state
    val currentTracks: Tracks get() = tracks
    val currentTimeline: Timeline get() = timeline
    val currentMediaItemIndex: Int get() = 0
    val duration: Long get() = if (timeline.isEmpty) C.TIME_UNSET else timeline.durationMs

    val currentPosition: Long
        @Synchronized get() {
            val p = if (isPlaying) basePositionMs + SystemClock.elapsedRealtime() - baseAtMs else basePositionMs
            val d = timeline.durationMs
            return if (!timeline.live && d != C.TIME_UNSET) minOf(p, d) else p
        }

    var trackSelectionParameters = TrackSelectionParameters()
        set(value) = synchronized(this) {
            field = value
            reselect()
        }

    fun addListener(listener: Player.Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) =
        setMediaSource(mediaSourceFactory.createMediaSource(mediaItem), startPositionMs)

    // A prepared player goes on to load the new item at once; an idle one waits for prepare().
    fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long) = change {
        source = mediaSource
        toDefaultPosition = startPositionMs == C.TIME_UNSET
        basePositionMs = if (toDefaultPosition) 0L else startPositionMs
        timeline = Timeline(C.TIME_UNSET, mediaSource.mediaItem.liveConfiguration != null, 0L)
        setGroups(emptyList())
        if (state == Player.STATE_IDLE) {
            stopLoading()
        } else {
            state = Player.STATE_BUFFERING
            startLoading()
        }
    }

    fun prepare() = change {
        if (state != Player.STATE_IDLE) return@change
        if (source == null) {
            state = Player.STATE_ENDED
        } else {
            state = Player.STATE_BUFFERING
            startLoading()
        }
    }

    fun pause() {
        playWhenReady = false
    }

    fun stop() = change {
        stopLoading()
        setGroups(emptyList())
        state = Player.STATE_IDLE
    }

    fun clearMediaItems() = change {
        stopLoading()
        source = null
        timeline = Timeline.EMPTY
        basePositionMs = 0L
        setGroups(emptyList())
        if (state != Player.STATE_IDLE) state = Player.STATE_ENDED
    }

    fun release() {
        synchronized(this) {
            stopLoading()
            state = Player.STATE_IDLE
        }
        listeners.clear()
    }

    fun seekTo(positionMs: Long) = change {
        basePositionMs = positionMs.coerceAtLeast(0L)
        toDefaultPosition = false
    }

    // C.TIME_UNSET seeks to the window's default position (for live, the live offset from its end).
    fun seekTo(mediaItemIndex: Int, positionMs: Long) =
        seekTo(if (positionMs == C.TIME_UNSET) timeline.defaultPositionMs else positionMs)

    fun seekBack() = seekTo((currentPosition - 5000L).coerceAtLeast(0L))

    fun seekForward() = seekTo(currentPosition + 15_000L)

    // Applies a state change and tells the listeners what it changed.
    @Synchronized
    private fun change(block: () -> Unit) {
        val wasPlaying = isPlaying
        val oldState = state
        basePositionMs = currentPosition
        baseAtMs = SystemClock.elapsedRealtime()
        block()
        val newState = state
        val playing = isPlaying
        if (newState != oldState) post { it.onPlaybackStateChanged(newState) }
        if (playing != wasPlaying) post { it.onIsPlayingChanged(playing) }
    }

    private fun post(event: (Player.Listener) -> Unit) {
        handler.post { listeners.forEach(event) }
    }

    private fun setTimeline(t: Timeline) {
        timeline = t
        if (toDefaultPosition && t.durationMs != C.TIME_UNSET) {
            basePositionMs = t.defaultPositionMs
            toDefaultPosition = false
        }
    }

    private fun setGroups(found: List<TrackGroup>) {
        groups = found
        reselect()
    }

    // Selects a track per group from the parameters; listeners hear of it only when the selection changed.
    private fun reselect() {
        val p = trackSelectionParameters
        val next = Tracks(groups.map { g -> pick(p, g).let { picked -> Tracks.Group(g, List(g.length) { it == picked }) } })
        if (next != tracks) {
            tracks = next
            post { it.onTracksChanged(next) }
        }
    }

    // An override wins; then the preferred language; audio falls back to the default-flagged or first
    // track, text to none. Disabled types get none.
    private fun pick(p: TrackSelectionParameters, g: TrackGroup): Int {
        if (g.type in p.disabledTrackTypes) return -1
        p.overrides[g]?.let { return it.trackIndices.firstOrNull() ?: -1 }
        val language = if (g.type == C.TRACK_TYPE_AUDIO) p.preferredAudioLanguage else p.preferredTextLanguage
        val byLanguage = (0 until g.length).firstOrNull {
            language != null && g.getFormat(it).language?.startsWith(language, ignoreCase = true) == true
        }
        if (byLanguage != null || g.type != C.TRACK_TYPE_AUDIO) return byLanguage ?: -1
        return (0 until g.length).firstOrNull { (g.getFormat(it).selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0 } ?: 0
    }

    // --- loading, on the loader thread ---

    private fun startLoading() {
        stopLoading()
        val gen = generation
        val src = source ?: return
        loader = Thread({ load(gen, src) }, "ExoPlayer:Loader").apply {
            isDaemon = true
            start()
        }
    }

    private fun stopLoading() {
        generation++
        loader?.interrupt()
        loader = null
    }

    // Changes state for a load, unless that load has been abandoned meanwhile.
    private fun fromLoader(gen: Int, block: () -> Unit) = change { if (gen == generation) block() }

    private fun load(gen: Int, src: MediaSource) {
        try {
            if (src is HlsMediaSource) loadHls(gen, src) else loadProgressive(gen, src)
        } catch (e: Exception) {
            fromLoader(gen) {
                state = Player.STATE_IDLE
                val error = PlaybackException(e.message, e, errorCode(e))
                post { it.onPlayerError(error) }
            }
        }
    }

    // First bytes: READY. A body of known length lasts as long as its bytes take at a nominal bitrate and
    // ENDS when the position reaches that; one of unknown length is taken for a live stream and ENDS at
    // the end of the body, the duration being the position reached.
    private fun loadProgressive(gen: Int, src: MediaSource) {
        val spec = DataSpec(src.mediaItem.localConfiguration!!.uri)
        val ds = src.dataSourceFactory.createDataSource()
        val length = retrying(gen, src, DATA_TYPE_MEDIA) {
            try {
                ds.open(spec)
            } catch (e: IOException) {
                runCatching { ds.close() }
                throw e
            }
        }
        val durationMs = if (length == C.LENGTH_UNSET.toLong()) C.TIME_UNSET else length * 1000 / BYTES_PER_SECOND
        try {
            val buffer = ByteArray(32 * 1024)
            var first = true
            while (gen == generation) {
                val n = ds.read(buffer, 0, buffer.size)
                if (n == C.RESULT_END_OF_INPUT) break
                if (first) {
                    first = false
                    fromLoader(gen) {
                        setTimeline(Timeline(durationMs, length == C.LENGTH_UNSET.toLong(), 0L))
                        state = Player.STATE_READY
                    }
                }
            }
        } finally {
            ds.close()
        }
        while (durationMs != C.TIME_UNSET && gen == generation && currentPosition < durationMs) Thread.sleep(100)
        fromLoader(gen) {
            setTimeline(Timeline(if (durationMs == C.TIME_UNSET) basePositionMs else durationMs, false, 0L))
            state = Player.STATE_ENDED
        }
    }

    // A master playlist gives the audio and text renditions (its EXT-X-MEDIA lines) and the first
    // variant, whose media playlist is read: its segments are fetched, READY after the first one. With
    // EXT-X-ENDLIST the item ENDS after the last; otherwise it is live: joined at its last three segments
    // and re-read every half target duration while playing, fetching the new segments.
    private fun loadHls(gen: Int, src: MediaSource) {
        var url = src.mediaItem.localConfiguration!!.uri.toString()
        var playlist = String(fetch(gen, src, url, DATA_TYPE_MANIFEST))
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            val renditions = renditions(playlist)
            fromLoader(gen) { setGroups(renditions) }
            val lines = playlist.lines().map { it.trim() }
            val variant = lines.drop(lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") })
                .first { it.isNotEmpty() && !it.startsWith("#") }
            url = URI(url).resolve(variant).toString()
            playlist = String(fetch(gen, src, url, DATA_TYPE_MANIFEST))
        }
        val fetched = HashSet<String>()
        var first = true
        while (gen == generation) {
            var targetS = 6.0
            var segmentS = 0.0
            val segments = ArrayList<Pair<Double, String>>()
            for (line in playlist.lines().map { it.trim() }) when {
                line.startsWith("#EXT-X-TARGETDURATION:") -> targetS = line.substringAfter(':').toDoubleOrNull() ?: targetS
                line.startsWith("#EXTINF:") -> segmentS = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.isNotEmpty() && !line.startsWith("#") -> segments += segmentS to URI(url).resolve(line).toString()
            }
            val live = !playlist.contains("#EXT-X-ENDLIST")
            val durationMs = (segments.sumOf { it.first } * 1000).toLong()
            val offsetMs = src.mediaItem.liveConfiguration?.targetOffsetMs?.takeIf { it != C.TIME_UNSET }
                ?: (targetS * 3000).toLong()
            fromLoader(gen) {
                setTimeline(Timeline(durationMs, live, if (live) (durationMs - offsetMs).coerceAtLeast(0L) else 0L))
            }
            if (first && live) segments.dropLast(3).forEach { fetched += it.second }
            first = false
            for ((_, segment) in segments) {
                if (gen != generation) return
                if (!fetched.add(segment)) continue
                if (fetch(gen, src, segment, DATA_TYPE_MEDIA).isNotEmpty()) {
                    fromLoader(gen) { if (state == Player.STATE_BUFFERING) state = Player.STATE_READY }
                }
            }
            if (!live) break
            Thread.sleep((targetS * 500).toLong())
            while (!wantPlay && gen == generation) Thread.sleep(200)
            playlist = String(fetch(gen, src, url, DATA_TYPE_MANIFEST))
        }
        fromLoader(gen) { state = Player.STATE_ENDED }
    }

    private fun renditions(master: String): List<TrackGroup> {
        val audio = ArrayList<Format>()
        val text = ArrayList<Format>()
        for (line in master.lines().map { it.trim() }) {
            if (!line.startsWith("#EXT-X-MEDIA:")) continue
            val attributes = ATTRIBUTE.findAll(line.substringAfter(':'))
                .associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }
            val format = Format.Builder().setLabel(attributes["NAME"]).setLanguage(attributes["LANGUAGE"])
                .setSelectionFlags(if (attributes["DEFAULT"] == "YES") C.SELECTION_FLAG_DEFAULT else 0)
            when (attributes["TYPE"]) {
                "AUDIO" -> audio += format.setSampleMimeType("audio/mp4a-latm").build()
                "SUBTITLES" -> text += format.setSampleMimeType("text/vtt").build()
                "CLOSED-CAPTIONS" -> text += format.setSampleMimeType(MimeTypes.APPLICATION_CEA608).build()
            }
        }
        return listOfNotNull(
            audio.takeIf { it.isNotEmpty() }?.let { TrackGroup(C.TRACK_TYPE_AUDIO, it) },
            text.takeIf { it.isNotEmpty() }?.let { TrackGroup(C.TRACK_TYPE_TEXT, it) },
        )
    }

    // The whole resource at url, read through a new data source from the item's factory.
    private fun fetch(gen: Int, src: MediaSource, url: String, dataType: Int): ByteArray = retrying(gen, src, dataType) {
        val ds = src.dataSourceFactory.createDataSource()
        try {
            ds.open(DataSpec(Uri.parse(url)))
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val n = ds.read(buffer, 0, buffer.size)
                if (n == C.RESULT_END_OF_INPUT) break
                out.write(buffer, 0, n)
            }
            out.toByteArray()
        } finally {
            ds.close()
        }
    }

    // Retries a failed load as the app's LoadErrorHandlingPolicy says; without a policy a failure is final.
    private fun <T> retrying(gen: Int, src: MediaSource, dataType: Int, load: () -> T): T {
        var errorCount = 0
        while (true) {
            try {
                return load()
            } catch (e: IOException) {
                val policy = src.loadErrorHandlingPolicy ?: throw e
                errorCount++
                val delayMs = policy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(e, errorCount))
                if (gen != generation || delayMs == C.TIME_UNSET || errorCount > policy.getMinimumLoadableRetryCount(dataType)) throw e
                Thread.sleep(delayMs)
            }
        }
    }

    private fun errorCode(e: Exception) = when (e) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        is SocketException, is SocketTimeoutException, is UnknownHostException ->
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
    }

    private companion object {
        const val DATA_TYPE_MEDIA = 1      // Media3's C.DATA_TYPE_MEDIA
        const val DATA_TYPE_MANIFEST = 4   // Media3's C.DATA_TYPE_MANIFEST
        const val BYTES_PER_SECOND = 10_000L // the nominal bitrate of a progressive file: the provider's 200 KB play 20 s
        val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
    }
}
