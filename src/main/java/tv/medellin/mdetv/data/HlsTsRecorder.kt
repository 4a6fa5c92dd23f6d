/*
 * Records a live HLS stream by polling its playlist and appending the bytes of each segment not
 * yet written to one growing file. record runs the loop. parse turns a media playlist into
 * segments with absolute URLs, and parseVariant picks the first variant of a master playlist. The
 * set of written segment URLs is carried between polls, so segments that are listed again are not
 * written twice.
 */
package tv.medellin.mdetv.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class HlsTsRecorder(private val context: Context) {

    /** One media segment of an HLS playlist: its duration and URL. */
    data class Seg(val dur: Double, val url: String)

    /** Appends each new segment of the live playlist [url] to [out] as it appears, while [keepGoing]. */
    fun record(http: OkHttpClient, url: String, ua: String?, out: File, keepGoing: () -> Boolean) {
        /**
         * Segment URLs already written, kept in insertion order so the oldest can be evicted
         * below.
         */
        val done = LinkedHashSet<String>()
        /**
         * Fetches one URL fully into memory; a non-2xx status throws IOException, which ends
         * record.
         */
        fun get(u: String) = http.newCall(Request.Builder().url(u).apply { ua?.let { header("User-Agent", it) } }.build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body!!.bytes()
        }
        var playlist = url
        while (keepGoing()) {
            var segs = parse(playlist, String(get(playlist)))
            // A master playlist lists variants, not segments: follow the first one.
            if (segs.isEmpty()) parseVariant(playlist, String(get(playlist)))?.let { playlist = it; segs = parse(it, String(get(it))) }
            // Poll interval base in seconds; it stays 2.0 when no new segment was written, giving
            // a 1000 ms wait.
            var target = 2.0
            FileOutputStream(out, true).use { o ->
                for (s in segs) if (keepGoing() && done.add(s.url)) { o.write(get(s.url)); target = s.dur }
            }
            // Holds at most 200 URLs by dropping the oldest inserted ones.
            while (done.size > 200) done.remove(done.first())
            // Waits half the last new segment's duration, clamped to 500–4000 ms: 6.0 s gives 3000
            // ms, 10 s gives 4000 ms.
            Thread.sleep((target * 500).toLong().coerceIn(500, 4000))
        }
    }

    private fun parse(base: String, text: String): List<Seg> {
        val segs = ArrayList<Seg>()
        var dur = 0.0
        for (line in text.lines().map { it.trim() }) {
            // A duration applies only to the next URI line; URIs without a positive preceding
            // EXTINF duration are skipped.
            if (line.startsWith("#EXTINF:")) dur = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
            else if (line.isNotEmpty() && !line.startsWith("#") && dur > 0) { segs += Seg(dur, base.toHttpUrl().resolve(line).toString()); dur = 0.0 }
        }
        return segs
    }

    private fun parseVariant(base: String, text: String): String? {
        val lines = text.lines().map { it.trim() }
        val i = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        // If no #EXT-X-STREAM-INF line exists, i is -1 and the i >= 0 check makes the result null.
        return lines.drop(i + 1).firstOrNull { i >= 0 && it.isNotEmpty() && !it.startsWith("#") }?.let { base.toHttpUrl().resolve(it).toString() }
    }
}
