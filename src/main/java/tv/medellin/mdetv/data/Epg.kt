/*
 * Holds two guide sources and merges them per channel. XMLTV guides are read into programme lists
 * keyed by guide channel id, plus a map from folded display names to guide ids. Per-channel short
 * EPG lists are keyed by our channel id and take priority. `programmes` picks the short list
 * first, else resolves a guide id through tvg-id or name. `nowNext` scans that start-sorted list,
 * which `load` and `putShort` both keep sorted.
 */
package tv.medellin.mdetv.data

import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * The programme guide: XMLTV guides a playlist names, matched to channels by tvg-id and then by name,
 * plus the Xtream short EPG fetched per channel.
 */
class Epg {
    /**
     * Swapped whole at the end of load, so a reader on another thread sees either the previous
     * guide or the new one, never a half-built map.
     */
    @Volatile private var byGuideId: Map<String, List<Programme>> = emptyMap()
    /**
     * The first guide channel to claim a folded name keeps it, since parse uses putIfAbsent.
     */
    @Volatile private var byName: Map<String, String> = emptyMap()
    /**
     * Keyed by our channel id rather than a guide id, and checked first by programmes, so a
     * fetched short EPG hides any XMLTV data for that channel.
     */
    private val short = ConcurrentHashMap<String, List<Programme>>()
    /** Channel ids whose short EPG was fetched (even when it was empty). */
    val shortFetched: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val hasData: Boolean get() = byGuideId.isNotEmpty() || short.isNotEmpty()

    /** The guide id a channel's programmes come from: its tvg-id, else a guide channel of the same name. */
    fun resolve(ch: Channel): String? =
        ch.tvgId?.takeIf { it in byGuideId } ?: byName[ChannelMatch.fold(ch.tvgName ?: ch.name)]

    fun programmes(ch: Channel): List<Programme> =
        short[ch.id] ?: resolve(ch)?.let { byGuideId[it] } ?: emptyList()

    /** The programme on at [now] and the one after it. */
    fun nowNext(ch: Channel, now: Long = System.currentTimeMillis()): Pair<Programme?, Programme?> {
        val list = programmes(ch)
        // The list is sorted by start, so the first entry not yet stopped is the current or the
        // coming one. With shows from 10 to 11 and 11 to 12, now=10:30 gives (10–11, 11–12), while
        // now=9:00 gives (null, 10–11) because nothing is on yet.
        val i = list.indexOfFirst { it.stop > now }
        if (i < 0) return null to null
        val p = list[i]
        return if (p.start <= now) p to list.getOrNull(i + 1) else null to p
    }

    fun putShort(ch: Channel, list: List<Programme>) {
        short[ch.id] = list.sortedBy { it.start }
        shortFetched += ch.id
    }

    /** Loads the XMLTV [urls], shifted by [offsetHours] (the epg_offset setting). */
    fun load(http: OkHttpClient, urls: List<String>, channels: List<Channel>, offsetHours: Int) {
        val progs = HashMap<String, MutableList<Programme>>()
        val names = HashMap<String, String>()
        // Each URL fails on its own, so one bad guide is logged and the rest still load.
        for (url in urls) runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                val raw = resp.body!!.byteStream().buffered()
                // Peeks two bytes and rewinds, so a gzip file (0x1f 0x8b magic) is detected by
                // content rather than by URL or headers.
                raw.mark(2)
                val gz = raw.read() == 0x1f && raw.read() == 0x8b
                raw.reset()
                // The offset becomes milliseconds added to every time: epg_offset 2 adds
                // 7,200,000.
                parse(if (gz) GZIPInputStream(raw) else raw, offsetHours * 3_600_000L, progs, names)
            }
        }.onFailure { Log.w("MDETV", "epg $url failed: ${it.message}") }
        // Replaces everything from the previous load; if every URL failed, the XMLTV guide becomes
        // empty.
        byGuideId = progs.mapValues { (_, v) -> v.sortedBy { it.start } }
        byName = names
        Log.i("MDETV", "epg loaded channels=${progs.size} of ${channels.size}")
    }

    private fun parse(input: InputStream, shift: Long, progs: HashMap<String, MutableList<Programme>>, names: HashMap<String, String>) {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        // A bare 14-digit time with no zone is read as UTC. An unparseable time gives null, and
        // that programme is then dropped at its end tag.
        fun time(s: String?): Long? = s?.trim()?.let { t -> runCatching { fmt.parse(if (t.length == 14) "$t +0000" else t)!!.time + shift }.getOrNull() }
        val p = Xml.newPullParser()
        p.setInput(input, null)
        var channel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var desc: String? = null
        var text = StringBuilder()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> {
                    // Resets at every start tag, so an end tag mostly sees its own element's text.
                    text = StringBuilder()
                    when (p.name) {
                        "channel" -> channel = p.getAttributeValue(null, "id")
                        "programme" -> {
                            // The same variable serves both elements: inside channel it names the
                            // guide id for display-name, and inside programme it names the channel
                            // the show belongs to.
                            channel = p.getAttributeValue(null, "channel")
                            start = time(p.getAttributeValue(null, "start")); stop = time(p.getAttributeValue(null, "stop"))
                            // Cleared so a programme without a title or desc does not inherit the
                            // previous one's.
                            title = null; desc = null
                        }
                    }
                }
                XmlPullParser.TEXT -> text.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "display-name" -> channel?.let { names.putIfAbsent(ChannelMatch.fold(text.toString()), it) }
                    "title" -> if (title == null) title = text.toString().trim()
                    "desc" -> if (desc == null) desc = text.toString().trim()
                    "programme" -> {
                        val c = channel; val s = start; val e = stop
                        // Only programmes with a channel and both times are kept; a missing title
                        // becomes empty.
                        if (c != null && s != null && e != null) progs.getOrPut(c) { ArrayList() } += Programme(c, s, e, title.orEmpty(), desc)
                    }
                }
            }
        }
    }
}
