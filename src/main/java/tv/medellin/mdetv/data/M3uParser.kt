/*
 * Turns an M3U text stream into Channel records and a list of EPG URLs in one pass. Directive
 * lines before a URL (EXTINF attributes and title, EXTGRP, VLC user agent) are held as pending
 * state. The next non-comment line consumes that state into a Channel and clears it. titleComma
 * and attributes split an EXTINF line into its attribute part and its display title, and parse
 * uses both.
 */
package tv.medellin.mdetv.data

import java.io.BufferedReader
import java.io.Reader

/**
 * Streaming M3U parser supporting the common IPTV attributes
 * (tvg-id, tvg-name, tvg-logo, tvg-chno, group-title), `#EXTGRP:` and VLC's
 * per-channel `#EXTVLCOPT:http-user-agent=`.
 */
object M3uParser {

    /**
     * Matches key="value" (groups 1 and 2) or unquoted key=value (groups 3 and 4); unquoted values
     * stop at whitespace, a quote or a comma.
     */
    val attr = Regex("""([\w-]+)="([^"]*)"|([\w-]+)=([^\s",]+)""")

    /**
     * Locate the title-separator comma in an EXTINF line, ignoring any commas that
     * sit inside `attr="..."` values.
     */
    fun titleComma(line: String): Int {
        // Toggled at each quote, so in `#EXTINF:-1 group-title="News, Local",CNN` the comma inside
        // the quotes is skipped and the one before CNN is returned; -1 when no unquoted comma
        // exists.
        var inQuotes = false
        for (i in line.indices) {
            when (line[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return i
            }
        }
        return -1
    }

    /** Extract `key="value"` / `key=value` attributes from a line, keys lowercased. */
    fun attributes(line: String): LinkedHashMap<String, String> {
        // Only the text before the title comma is scanned, so key=value text inside a title is not
        // read as an attribute.
        val upTo = titleComma(line).let { if (it >= 0) line.substring(0, it) else line }
        val map = LinkedHashMap<String, String>()
        for (m in attr.findAll(upTo)) {
            val key = (m.groups[1] ?: m.groups[3])!!.value.lowercase()
            val value = (m.groups[2] ?: m.groups[4])!!.value.trim()
            // A repeated key keeps its last value.
            map[key] = value
        }
        return map
    }

    /** Parses a playlist into its channels plus the EPG URLs listed on the `#EXTM3U`
     *  header (`url-tvg`, `x-tvg-url`, `tvg-url`; comma-separated lists are split). */
    fun parse(reader: Reader, playlistId: String): M3uResult {
        val channels = ArrayList<Channel>()
        val epgUrls = ArrayList<String>()
        var pendingAttrs: Map<String, String>? = null
        var pendingTitle: String? = null
        var pendingGroup: String? = null
        var pendingUa: String? = null
        // Running count of URL lines in this playlist; it numbers channels without tvg-chno and
        // keeps ids unique.
        var auto = 0

        BufferedReader(reader).use { br ->
            for (raw in br.lineSequence()) {
                val line = raw.trim()
                when {
                    line.isEmpty() -> {}
                    line.startsWith("#EXTM3U", true) -> {
                        val attrs = attributes(line)
                        // Each key may hold a comma-separated list; every entry is appended in key
                        // order and duplicates are kept.
                        for (key in listOf("url-tvg", "x-tvg-url", "tvg-url")) {
                            attrs[key]?.split(',')?.map { it.trim() }
                                ?.filter { it.isNotEmpty() }
                                ?.let { epgUrls.addAll(it) }
                        }
                    }
                    line.startsWith("#EXTINF", true) -> {
                        pendingAttrs = attributes(line)
                        pendingTitle = line.let { l ->
                            val c = titleComma(l)
                            if (c >= 0) l.substring(c + 1).trim() else null
                        }
                    }
                    // 8 is the length of "#EXTGRP:".
                    line.startsWith("#EXTGRP:", true) -> pendingGroup = line.substring(8).trim()
                    // The value is everything after the first '='.
                    line.startsWith("#EXTVLCOPT:http-user-agent=", true) -> pendingUa =
                        line.substringAfter('=').trim()
                    line.startsWith("#") -> { /* other directives ignored */ }
                    else -> {
                        // A URL with no preceding EXTINF still becomes a channel, named from the
                        // URL itself.
                        val attrs = pendingAttrs ?: emptyMap()
                        auto++
                        val name = pendingTitle?.takeIf { it.isNotBlank() }
                            ?: attrs["tvg-name"] ?: line
                        // Id example: playlist "p1", tvg-id "cnn", third URL line gives
                        // "p1:cnn:3"; an EXTGRP group wins over group-title.
                        channels.add(
                            Channel(
                                id = "$playlistId:${attrs["tvg-id"] ?: name}:$auto",
                                playlistId = playlistId,
                                number = attrs["tvg-chno"]?.toIntOrNull() ?: auto,
                                name = name,
                                group = pendingGroup ?: attrs["group-title"] ?: "",
                                logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                                streamUrl = line,
                                tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                                tvgName = attrs["tvg-name"]?.takeIf { it.isNotBlank() },
                                // VLC-style in-playlist UA, else fall back to user-agent= attr.
                                userAgent = pendingUa ?: attrs["user-agent"],
                            )
                        )
                        // Clearing here stops one entry's tags from carrying over to the next URL.
                        pendingAttrs = null; pendingTitle = null
                        pendingGroup = null; pendingUa = null
                    }
                }
            }
        }
        return M3uResult(channels, epgUrls)
    }
}
