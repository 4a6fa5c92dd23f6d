package tv.medellin.mdetv.player

import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import tv.medellin.mdetv.MainActivity

/**
 * Live pause/rewind recorder. While enabled:
 *  - HLS streams are mirrored into a local on-disk EVENT playlist: the live playlist
 *    is polled, each new segment is cached, and root/index.m3u8 is rewritten as
 *    segments arrive;
 *  - non-HLS live URLs are downloaded into the same cache by a background
 *    CacheWriter.
 *
 * All writing happens on the pump thread, off the player.
 */
class LiveTimeshift(
    activity: MainActivity,
    private val http: OkHttpClient,
) {
    @Volatile var enabled = false
    val db = StandaloneDatabaseProvider(activity.applicationContext)
    var root: File = File(activity.filesDir, "timeshift").apply { mkdirs() }
    var cache: SimpleCache = SimpleCache(File(root, "exo").apply { mkdirs() }, LeastRecentlyUsedCacheEvictor(Long.MAX_VALUE), db)

    @Volatile var userAgent: String = "MDETV/1.0"
    @Volatile private var pump: Thread? = null
    // A pump thread stops once it is no longer the pump: stop() clears it and resumePump() replaces it, so a
    // thread still inside a network call does not go on beside the new one.
    private val stopPump get() = pump !== Thread.currentThread()
    private var mediaSequence = 0L   // segments evicted from the head of the playlist since the ring started
    @Volatile var maxSeconds: Int = 0   // seconds of recording to retain
    @Volatile var maxBytes: Long = 0L   // mirror cache byte cap

    companion object {
        data class HlsSeg(val dur: Double, val url: String)
    }
    val segs = CopyOnWriteArrayList<HlsSeg>()

    val playlistFile: File get() = File(root, "index.m3u8")
    private fun totalDur(): Double {
        var t = 0.0
        for (s in segs) {
            t += s.dur
        }
        return t
    }
    // True once a byte cap is set and the cache has reached it.
    private fun overCap() = maxBytes > 0L && cache.cacheSpace >= maxBytes

    // Starts the recorder thread for the given URL unless disabled or already running.
    fun resumePump(url: String) {
        if (!enabled || url.isBlank()) return
        // Only one pump thread runs at a time.
        if (pump?.isAlive == true) return
        if (segs.isEmpty()) mediaSequence = 0L   // an emptied ring numbers its segments from 0 again
        Thread(Runnable {
            try {
                // The match is case-insensitive and anywhere in the URL, query included.
                if (url.contains(".m3u8", true)) runHls(url) else runTs(url)
            } catch (_: Exception) {
            }
        }, "mdetv-timeshift").apply {
            isDaemon = true
            pump = this
            start()
        }
    }

    // HLS mode: poll master->media and mirror each new segment into the cache,
    // maintaining the local m3u8.
    private fun runHls(url: String) {
        var masterUrl = url
        val seen = LinkedHashSet<String>()
        while (!stopPump) {
            if (overCap() || totalDur() > maxSeconds) evictHls()   // stay within the byte AND second budgets
            // A network error is retried after a pause, as runTs does; an HTTP error ends recording.
            val body = try {
                http.newCall(
                    Request.Builder().url(masterUrl).header("User-Agent", userAgent).build(),
                ).execute().use { if (it.isSuccessful) it.body?.string() else null } ?: break
            } catch (_: IOException) {
                try { Thread.sleep(800) } catch (_: InterruptedException) { return }
                continue
            }
            if (stopPump) break
            if (body.contains("#EXT-X-STREAM-INF")) {
                // master playlist: follow the first variant
                val base = masterUrl.toHttpUrlOrNull()
                var next = false
                var variant: String? = null
                for (l in body.lineSequence().map { it.trim() }) {
                    if (l.startsWith("#EXT-X-STREAM-INF")) {
                        next = true
                        continue
                    }
                    if (!next || l.isBlank() || l.startsWith("#")) continue
                    variant = if (l.startsWith("http", true)) l else base?.resolve(l)?.toString()
                    break
                }
                // When no variant line follows #EXT-X-STREAM-INF, recording ends. Otherwise the
                // loop re-fetches right away from the variant, without sleeping.
                masterUrl = variant ?: return
                continue
            }
            // resolve relative segment refs against the playlist URL
            val base = masterUrl.toHttpUrlOrNull()
            val added = ArrayList<HlsSeg>()
            // A segment without a parsable #EXTINF gets 6 s. The value is not reset between
            // segments, so a segment lacking its own tag reuses the previous duration.
            var pendingDur = 6.0
            for (line in body.lineSequence().map { it.trim() }) {
                when {
                    line.startsWith("#EXTINF:") ->
                        pendingDur = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 6.0
                    line.isNotBlank() && !line.startsWith("#") ->
                        (if (line.startsWith("http", true)) line else base?.resolve(line)?.toString())
                            ?.let { added += HlsSeg(pendingDur, it) }
                }
            }
            // cache every segment on the first pass; afterwards only new ones.
            var changed = false
            for (seg in added) {
                // Each URL is cached once. Because seen keeps URLs after they leave segs, an
                // evicted segment that reappears in the live playlist is not re-added.
                if (seen.add(seg.url)) {
                    if (overCap() || totalDur() > maxSeconds) evictHls()
                    try {
                        // Download errors are swallowed, and the segment is still added to the
                        // playlist below.
                        CacheWriter(writingSource(), DataSpec(Uri.parse(seg.url)), ByteArray(64 * 1024), null).cache()
                    } catch (_: Exception) {
                    }
                    if (stopPump) return
                    segs += seg
                    changed = true
                }
            }
            if (changed) writePlaylist()
            // poll at ~half the newest segment's duration
            val wait = (1000 * (added.lastOrNull()?.dur ?: 2.0) / 2.0).toLong().coerceIn(400L, 4000L)
            try {
                Thread.sleep(wait)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    // Drop the oldest segments from the playlist and the cache while over either cap, keeping at least two.
    private fun evictHls() {
        // At least two stay listed so the playlist is never empty.
        while (segs.size > 2 && (overCap() || totalDur() > maxSeconds)) {
            cache.removeResource(segs.removeAt(0).url)
            mediaSequence++
        }
        writePlaylist()
    }

    // Non-HLS mode: download the live byte stream into the on-disk cache, retrying on errors.
    private fun runTs(url: String) {
        // lateinit lets the progress listener refer to the writer it is passed to.
        lateinit var writer: CacheWriter
        writer = CacheWriter(
            writingSource(), DataSpec(Uri.parse(url)), ByteArray(128 * 1024),
        ) { _, _, _ -> if (overCap() || stopPump) writer.cancel() }   // stop downloading once the byte cap is hit or the pump is stopped
        while (!stopPump) {
            try {
                writer.cache()
            } catch (_: Exception) {
                if (stopPump) break
                try {
                    Thread.sleep(800)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    fun stop() {
        // The interrupt wakes a sleeping pump, and stopPump ends its loop.
        pump?.interrupt()
        pump = null
    }

    // --- HLS playlist mirror ----------------------------
    private fun writePlaylist() {
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:EVENT\n")
        // The longest duration is rounded, so 6.9 becomes 7. The value is never below 1 and is 6
        // when there are no segments.
        sb.append("#EXT-X-TARGETDURATION:").append(segs.maxOfOrNull { it.dur }?.roundToInt()?.coerceAtLeast(1) ?: 6).append('\n')
        // The first listed segment's number: one more for each segment evicted from the head.
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(mediaSequence).append('\n')
        for (s in segs) {
            // Locale.US keeps the decimal point a dot, as in "6.000", whatever the device locale.
            sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", s.dur)).append(",\n").append(s.url).append('\n')
        }
        playlistFile.writeText(sb.toString())
    }

    // recording source: downloads over OkHttp and writes through to the cache
    private fun writingSource(): CacheDataSource = CacheDataSource(
        cache,
        OkHttpDataSource.Factory(http).setUserAgent(userAgent).createDataSource(),
        FileDataSource(),
        CacheDataSink.Factory().setCache(cache).createDataSink(),
        CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
        null,
    )

    // Routes local files to FileDataSource, playlists to the network and segments through the cache.
    @UnstableApi class PlaylistAwareCache(val net: DataSource, val cached: CacheDataSource) : DataSource {
        var inner: DataSource = net
        override fun open(dataSpec: DataSpec): Long {
            val u = dataSpec.uri
            // Each open may pick a different source, so the previous one is closed first.
            try { inner.close() } catch (_: Exception) {}
            inner = when {
                u.scheme == "file" || u.scheme == "content" -> FileDataSource()
                // Playlists bypass the cache so each live refresh sees new segments.
                u.toString().contains(".m3u8", true) -> net   // playlists: always over the network
                else -> cached   // segments: served through the cache
            }
            return inner.open(dataSpec)
        }
        override fun read(buffer: ByteArray, offset: Int, length: Int) = inner.read(buffer, offset, length)
        override fun getUri() = inner.uri
        override fun close() { try { inner.close() } catch (_: Exception) {} }
        // The inner source changes on every open, so both candidates get the listener.
        override fun addTransferListener(transferListener: TransferListener) { net.addTransferListener(transferListener); cached.addTransferListener(transferListener) }
        override fun getResponseHeaders() = inner.responseHeaders
    }
}
