/*
 * Fetches an Xtream Codes account's data over HTTP and turns the JSON replies into the app's
 * models. Every public method goes through api, which builds the player_api.php URL with the
 * username and password as query parameters and an optional action, sends it with the playlist's
 * user agent, and throws IOException on a non-2xx reply. The helpers str, s and list treat blank
 * text, "null" and non-array values as absent or empty. Stream URLs are built from base, user,
 * pass and the item's id. OkHttp's execute blocks, so callers must not call these methods from the
 * main thread.
 */
package tv.medellin.mdetv.data

import android.util.Base64
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Client of an Xtream Codes server (`player_api.php`) for the account of playlist [p]. */
class XtreamClient(private val http: OkHttpClient, private val p: Playlist) {
    /**
     * Trailing slashes are stripped so the joined paths never contain a double slash.
     */
    private val base = p.url.trimEnd('/')
    /**
     * A missing username or password becomes an empty string, which is still sent and still used
     * in stream paths.
     */
    private val user = p.username.orEmpty()
    private val pass = p.password.orEmpty()

    private fun api(action: String?, vararg params: Pair<String, String>): JsonElement {
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", user).addQueryParameter("password", pass)
            .apply { action?.let { addQueryParameter("action", it) }; params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        http.newCall(Request.Builder().url(url).apply { p.userAgent?.let { header("User-Agent", it) } }.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Xtream HTTP ${resp.code}")
            // A body that is not JSON makes parseToJsonElement throw.
            return Json.parseToJsonElement(resp.body!!.string())
        }
    }

    /**
     * JsonNull is a JsonPrimitive whose content is "null", so it is filtered out along with blank
     * values; a number such as 5 yields "5".
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }
    private fun JsonObject.s(k: String) = this[k].str()
    /**
     * Any non-array yields an empty list, but an element that is not an object makes jsonObject
     * throw.
     */
    private fun list(e: JsonElement) = (e as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    fun accountInfo(): AccountInfo {
        // With no action, the reply's user_info object is read, and a reply without it throws.
        val u = api(null).jsonObject["user_info"]?.jsonObject ?: throw IOException("No account")
        // An auth of "0" returns at once with the status "Unauthorized" and every other field
        // empty.
        if (u.s("auth") == "0") return AccountInfo("Unauthorized", null, null, null, emptyList(), null)
        // exp_date is in seconds and is scaled to milliseconds, so 1200 becomes 1200000.
        return AccountInfo(
            u.s("status"), u.s("exp_date")?.toLongOrNull()?.times(1000), u.s("max_connections")?.toIntOrNull(),
            u.s("active_cons")?.toIntOrNull(), (u["allowed_output_formats"] as? JsonArray)?.mapNotNull { it.str() } ?: emptyList(), null,
        )
    }

    /** The account's live streams as channels, grouped by their category names. */
    fun liveChannels(): M3uResult {
        // A category with no id is keyed under null, and one with no name maps to "".
        val cats = list(api("get_live_categories")).associate { it.s("category_id") to (it.s("category_name") ?: "") }
        // Without a stream_id, the list index stands in as the id, and num falls back to index +
        // 1.
        val channels = list(api("get_live_streams")).mapIndexed { i, o ->
            val id = o.s("stream_id") ?: "$i"
            // The playlist id prefix keeps ids unique across playlists; shortEpg strips it again.
            Channel(
                id = "${p.id}:$id", playlistId = p.id, number = o.s("num")?.toIntOrNull() ?: (i + 1),
                name = o.s("name") ?: id, group = cats[o.s("category_id")] ?: "", logo = o.s("stream_icon"),
                streamUrl = "$base/live/$user/$pass/$id.ts", tvgId = o.s("epg_channel_id"), tvgName = null, userAgent = p.userAgent,
            )
        }
        return M3uResult(channels, emptyList())
    }

    private fun categories(action: String) = list(api(action)).map { VodCategory(it.s("category_id") ?: "", it.s("category_name") ?: "") }
    fun vodCategories() = categories("get_vod_categories")
    fun seriesCategories() = categories("get_series_categories")

    /**
     * Without a container_extension, the stream URL ends in .mp4.
     */
    fun movies(): List<Movie> = list(api("get_vod_streams")).map { o ->
        val id = o.s("stream_id") ?: ""
        Movie(id, o.s("name") ?: id, o.s("category_id"), o.s("stream_icon"), o.s("rating")?.toDoubleOrNull(),
            o.s("added")?.toLongOrNull() ?: 0L, "$base/movie/$user/$pass/$id.${o.s("container_extension") ?: "mp4"}")
    }

    fun series(): List<Series> = list(api("get_series")).map { o ->
        Series(o.s("series_id") ?: "", o.s("name") ?: "", o.s("category_id"), o.s("cover"), o.s("rating")?.toDoubleOrNull(),
            o.s("last_modified")?.toLongOrNull() ?: 0L, o.s("plot"))
    }

    /** The movie with the details get_vod_info gives (plot, genre, year, rating). */
    fun movieInfo(m: Movie): Movie {
        // When there is no info object, the movie comes back unchanged.
        val info = api("get_vod_info", "vod_id" to m.id).jsonObject["info"] as? JsonObject ?: return m
        // The first four characters of releasedate win over year, and each field keeps the movie's
        // old value when absent.
        return m.copy(
            plot = info.s("plot") ?: info.s("description") ?: m.plot, genre = info.s("genre") ?: m.genre,
            year = info.s("releasedate")?.take(4) ?: info.s("year") ?: m.year, rating = info.s("rating")?.toDoubleOrNull() ?: m.rating,
        )
    }

    fun episodes(s: Series): List<Episode> {
        val eps = api("get_series_info", "series_id" to s.id).jsonObject["episodes"] as? JsonObject ?: return emptyList()
        // Season keys sort numerically, so "10", "2", "1" order as 1, 2, 10; non-numeric keys
        // count as 0.
        return eps.entries.sortedBy { it.key.toIntOrNull() ?: 0 }.flatMap { (season, arr) ->
            list(arr).map { o ->
                val id = o.s("id") ?: ""
                val info = o["info"] as? JsonObject
                // The season comes from the episode, else from its key, else defaults to 1.
                Episode(id, s.id, o.s("season")?.toIntOrNull() ?: season.toIntOrNull() ?: 1, o.s("episode_num")?.toIntOrNull() ?: 0,
                    o.s("title") ?: "", info?.s("plot"), info?.s("movie_image"), info?.s("duration_secs")?.toDoubleOrNull(),
                    "$base/series/$user/$pass/$id.${o.s("container_extension") ?: "mp4"}")
            }
        }
    }

    /** The short EPG of a live channel (titles and descriptions come base64-encoded). */
    fun shortEpg(ch: Channel, limit: Int = 4): List<Programme> {
        // Recovers the stream id from a Channel id built as "<playlist>:<stream>".
        val streamId = ch.id.substringAfterLast(':')
        val listings = (api("get_short_epg", "stream_id" to streamId, "limit" to "$limit").jsonObject["epg_listings"] as? JsonArray) ?: return emptyList()
        // Text that fails to decode is returned as is.
        fun b64(s: String?) = s?.let { runCatching { String(Base64.decode(it, Base64.DEFAULT)) }.getOrDefault(it) }
        return listings.map { it.jsonObject }.mapNotNull { o ->
            val start = o.s("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            val stop = o.s("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            Programme(ch.id, start * 1000, stop * 1000, b64(o.s("title")).orEmpty(), b64(o.s("description")))
        }
    }
}
