package tv.medellin.mdetv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The viewer's library (favorites, recent channels, watch history, searches, kept in [file]) and the
 * channels of the playlist last loaded over [http].
 */
class Library(private val http: OkHttpClient, private val file: File? = null) {
    @Serializable
    data class Data(
        val favorites: MutableSet<String> = linkedSetOf(),
        val recent: MutableList<String> = mutableListOf(),
        val history: MutableMap<String, WatchEntry> = linkedMapOf(),
        val searches: MutableList<String> = mutableListOf(),
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // Read by the lookups below, so the screens that show a star or a progress recompose after a change.
    private var version by mutableIntStateOf(0)
    val data: Data = file?.takeIf { it.exists() }?.let { f -> runCatching { json.decodeFromString(Data.serializer(), f.readText()) }.getOrNull() } ?: Data()
    var channels: List<Channel> = emptyList()
        private set

    /** Downloads and parses a playlist: M3U from its URL, Xtream through [xtream]. */
    fun load(p: Playlist, xtream: XtreamClient?): M3uResult {
        val result = if (xtream != null) xtream.liveChannels() else http.newCall(
            Request.Builder().url(p.url).apply { p.userAgent?.let { header("User-Agent", it) } }.build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Playlist HTTP ${resp.code}")
            M3uParser.parse(resp.body!!.charStream(), p.id)
        }
        channels = result.channels
        return result
    }

    fun progress(key: String): WatchEntry? = version.let { data.history[key] }

    fun isFavorite(id: String): Boolean = version.let { id in data.favorites }
    fun isFavorite(m: Movie): Boolean = isFavorite(m.key)

    fun toggleFavorite(id: String) {
        if (!data.favorites.remove(id)) data.favorites += id
        save()
    }
    fun toggleFavorite(m: Movie) = toggleFavorite(m.key)

    /** Puts a channel first in the recent list (at most 30). */
    fun addRecent(id: String) {
        data.recent.remove(id)
        data.recent.add(0, id)
        while (data.recent.size > 30) data.recent.removeAt(data.recent.size - 1)
        save()
    }

    fun save() {
        version++
        file?.writeText(json.encodeToString(Data.serializer(), data))
    }
}
