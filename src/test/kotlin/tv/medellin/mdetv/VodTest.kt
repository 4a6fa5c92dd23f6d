/*
 * Robolectric tests of the VOD libraries, search and the Xtream login gate. Each test first uses
 * xtreamFirst to put the Xtream playlist at the head of the panel's list, and restores the panel
 * in finally. The tests move through the guide rail with the remote and read the on-screen texts.
 * Some rules are also checked by calling code directly: PlayerEventListener for the next episode,
 * runSearch for limits, guideRail for hidden libraries, and the VOD client for its URLs and lists.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.WatchEntry
import tv.medellin.mdetv.ui.SearchHit
import tv.medellin.mdetv.ui.SearchState
import tv.medellin.mdetv.ui.guideRail
import tv.medellin.mdetv.ui.runSearch

/** The panel hands the Xtream playlist first (as [user]), so the app opens on it. */
fun xtreamFirst(user: String = "demo") = panelState { st ->
    val (xtream, m3u) = st["playlists"]!!.jsonArray.map { it.jsonObject }.partition { it["type"] == JsonPrimitive("XTREAM") }
    // single() requires exactly one XTREAM entry. That entry gets the given username and goes
    // first, followed by the other playlists in their old order.
    JsonObject(st + ("playlists" to JsonArray(listOf(JsonObject(xtream.single() + ("username" to JsonPrimitive(user)))) + m3u)))
}

/** Opens the guide rail's entry [downs] below Live TV (negative: above). */
fun TvRemote.rail(downs: Int) {
    // Two Lefts bring the focus to the rail. Only one of the repeat loops below runs, because
    // repeat with a count of zero or less does nothing.
    key("MENU"); pass(500)
    repeat(2) { key("DPAD_LEFT") }
    repeat(downs) { key("DPAD_DOWN") }
    repeat(-downs) { key("DPAD_UP") }
    key("OK"); pass(1500)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class VodTest {
    /**
     * The expected recently-added order of the movies grid.
     */
    private val movies = listOf("Domingo de Feria", "La Herencia", "Café para Dos", "El Cóndor", "Río Abajo", "New Horizons")

    @Test
    fun moviesSortPlayAndResumeAndASeriesGoesOnToItsNextEpisode() {
        val original = xtreamFirst()
        try {
            val tv = TvRemote()
            val a = tv.box.get()
            val app = a.app
            val exo = a.player.exo
            tv.activate(app)
            // Keeps only the on-screen texts that are known titles, in the order texts() returns
            // them.
            fun grid() = tv.texts().filter { it in movies }
            // The movies grid, recently added first; a category sorts by movies_sort (A-Z, rating, Z-A).
            tv.rail(1)
            assertTrue(tv.passUntil { grid() == movies })
            fun next(sort: String, expected: List<String>) {
                app.settings.setRaw("movies_sort", sort)
                // Back, one step down and OK open the next entry, so each sort is checked on the
                // grid of a different category.
                tv.key("BACK"); tv.key("DPAD_DOWN"); tv.key("OK")
                assertTrue(tv.passUntil { grid() == expected })
                tv.pass(300)
            }
            next("az", movies.sortedBy { it.lowercase() })
            next("rating", listOf("New Horizons", "El Cóndor", "Río Abajo"))
            next("za", listOf("La Herencia", "Domingo de Feria", "Café para Dos"))
            // Its info is fetched; Play plays it; leaving after 7 s offers Resume, which goes on from there.
            tv.key("OK")
            assertTrue(tv.passUntil { "Una familia paisa se reúne para leer un testamento." in tv.texts() })
            assertFalse("Resume" in tv.texts())
            tv.key("OK")
            assertTrue(tv.passUntil { exo.isPlaying })
            tv.pass(7000)
            tv.key("BACK")
            assertTrue(tv.passUntil { "Resume" in tv.texts() && "Play from start" in tv.texts() })
            // About seven seconds of play are saved as the resume point, within a tolerance of one
            // second.
            assertEquals(7.0, app.library.progress("movie:1005")!!.positionSec, 1.0)
            tv.key("OK")
            assertTrue(tv.passUntil { exo.isPlaying })
            assertTrue(exo.currentPosition >= 6000)
            // Played to its end it counts as watched, and nothing is resumed.
            tv.pass(500)
            // Fast-forwarding to the end must mark the movie as watched and reset its saved
            // position to zero.
            tv.key("MEDIA_FAST_FORWARD")
            assertTrue(tv.passUntil { app.library.progress("movie:1005")?.state == "watched" })
            assertEquals(0.0, app.library.progress("movie:1005")!!.positionSec, 0.0)
            // A series: its seasons and episodes, the half-watched first one with its progress; Continue plays it, and
            // at its end the next one follows.
            app.library.data.history["episode:5101"] = WatchEntry("episode:5101", positionSec = 6.0)
            tv.rail(2)
            assertTrue(tv.passUntil { "Detectives del Valle" in tv.texts() })
            tv.pass(500)
            tv.key("OK")
            assertTrue(tv.passUntil {
                listOf("Continue: El Metrocable", "Season 1", "Season 2", "1. El Metrocable", "Resume at 0 min", "2. Silleteros").all { it in tv.texts() }
            })
            tv.pass(500)
            tv.key("OK")
            assertTrue(tv.passUntil { exo.isPlaying })
            tv.pass(500)
            tv.key("MEDIA_FAST_FORWARD")
            assertTrue(tv.passUntil(10_000) { "Still watching? Play next episode?" in tv.texts() && "Silleteros" in tv.texts() })
            assertEquals("watched", app.library.progress("episode:5101")?.state)
            tv.key("OK")
            assertTrue(tv.passUntil { "Detectives del Valle · Silleteros" in tv.texts() && exo.isPlaying })
            // The next one follows in the series' order, across seasons; none after the last, nor with DISABLE_NEXT_EPISODE.
            val s = app.series.first { it.id == "41" }
            val eps = runBlocking { app.episodes(s) }
            val next = mutableStateOf<Episode?>(null)
            // next is reset first, so a value left over from the previous call is never read back
            // as this one's answer.
            fun endOf(id: String): String? {
                next.value = null
                PlayerEventListener(
                    a, mutableIntStateOf(0), mutableStateOf<Channel?>(null), mutableStateOf("episode:$id"), mutableIntStateOf(0), mutableStateOf(false),
                    mutableStateOf<String?>(null), mutableStateOf<Pair<Series, List<Episode>>?>(s to eps), mutableStateOf(eps.first { it.id == id }), next,
                ).onPlaybackStateChanged(Player.STATE_ENDED)
                return next.value?.id
            }
            // The episode after 5102 is 5201, so the order runs on across seasons.
            assertEquals("5201", endOf("5102"))
            assertNull(endOf("5203"))
            app.settings.setRaw("DISABLE_NEXT_EPISODE", "true")
            // With DISABLE_NEXT_EPISODE set, even the first episode gets no next one.
            assertNull(endOf("5101"))
            // hide_movies and hide_series take the libraries out of the guide's rail.
            app.settings.setRaw("hide_movies", "true")
            app.settings.setRaw("hide_series", "true")
            // Neither library label may remain in the rail once both hide settings are on.
            assertEquals(emptyList<String>(), guideRail(app, mutableStateOf(Screen.None)).map { it.label }.filter { it == "Movies" || it == "TV Shows" })
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun searchFindsChannelsByNameOrNumberAndVodByNameFromTwoCharacters() {
        val original = xtreamFirst()
        try {
            val tv = TvRemote()
            val app = tv.box.get().app
            tv.activate(app)
            tv.rail(-1)
            tv.text("new")
            // "new" matches a channel and a movie by name.
            assertTrue(tv.passUntil { "News 24" in tv.texts() && "Movie  ·  New Horizons" in tv.texts() })
            // Two deletes leave one character, which is below the two-character minimum, so the
            // hits go.
            tv.key("DEL"); tv.key("DEL")
            assertTrue(tv.passUntil { "News 24" !in tv.texts() })
            // The last delete empties the query, and "10" then finds a channel by its number.
            tv.key("DEL"); tv.text("10")
            assertTrue(tv.passUntil { "Deportes 1" in tv.texts() })
            repeat(2) { tv.key("DEL") }
            tv.text("valle")
            assertTrue(tv.passUntil { "Series  ·  Detectives del Valle" in tv.texts() })
            // A query that found something is kept in the history once it stays a while.
            assertTrue(tv.passUntil { app.library.data.searches.firstOrNull() == "valle" })
            // At most 80 of each kind; movies and series only while VOD and their own setting allow them.
            app.movies = List(100) { Movie("$it", "Film $it", null, null, null, 0, "") }
            val hit = mutableStateOf(SearchHit())
            fun search(q: String, vod: Boolean, movies: Boolean) = runBlocking {
                // The three booleans are vod, movies and the series setting; series is always
                // allowed here, so only the first two vary.
                runSearch(SearchState().apply { query = q }, hit, mutableStateOf(false), app, vod, movies, true, mutableStateOf(emptyList()))
                hit.value
            }
            assertEquals(80, search("film", true, true).movies.size)
            assertTrue(search("film", true, false).movies.isEmpty())
            // With VOD off, series find nothing either, even with their own setting on.
            assertTrue(search("valle", false, true).series.isEmpty())
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun anExpiredOrDisabledXtreamAccountHoldsTheLoginProblemGate() {
        val original = xtreamFirst("vencido")
        try {
            val tv = TvRemote()
            val app = tv.box.get().app
            tv.activate(app)
            assertTrue(tv.passUntil { "Your subscription is expired" in tv.texts() && "Can't sign in to your service" in tv.texts() })
            // The gate stays up after Back, Menu and OK.
            tv.key("BACK"); tv.key("MENU"); tv.key("OK")
            assertTrue("Can't sign in to your service" in tv.texts())
            // The return value is ignored, so the finally block restores the state saved at the
            // start.
            xtreamFirst("bloqueado")
            assertTrue(tv.passUntil(15_000) { "Your subscription is disabled" in tv.texts() })
            // The client's lists and stream URLs come from player_api.php.
            xtreamFirst("demo")
            assertTrue(tv.passUntil(15_000) { app.gate == Gate.None })
            val vod = app.vodClient()!!
            val base = app.current!!.url.trimEnd('/')
            // A movie's stream URL is built as base/movie/username/password/id.mkv.
            assertEquals("$base/movie/demo/demo123/1002.mkv", vod.movies().first { it.name == "Río Abajo" }.streamUrl)
            assertEquals(listOf("10", "11"), vod.vodCategories().map { it.id })
            val comuna = vod.series().first { it.name == "Comuna 13" }
            // Episodes come in season order, then by episode number.
            assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), vod.episodes(comuna).map { it.season to it.number })
            assertEquals("2023", vod.movieInfo(vod.movies().first { it.id == "1001" }).year)
        } finally {
            restorePanelState(original)
        }
    }
}
