package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

suspend fun runSearch(
    st: SearchState,
    hit: MutableState<SearchHit>,
    searching: MutableState<Boolean>,
    app: MdetvApp,
    vodAllowed: Boolean,
    moviesOk: Boolean,
    seriesOk: Boolean,
    history: MutableState<List<String>>,
) {
    val q = st.query.trim()
    // Queries under two characters clear the results and never search; the mark of a search
    // cancelled while it ran goes too.
    if (q.length < 2) {
        hit.value = SearchHit()
        searching.value = false
        return
    }
    // Debounce typing before searching
    delay(350)
    searching.value = true
    val r = withContext(Dispatchers.Default) {
        // Channels match by case-insensitive name or number substring; duplicate ids are dropped,
        // capped at 80.
        val chans = app.liveChannels()
            .filter { it.name.contains(q, true) || it.number.toString().contains(q) }
            .distinctBy { it.id }
            .take(80)
        var movies = emptyList<Movie>()
        var series = emptyList<Series>()
        // Movies and series stay empty unless VOD and their own flag allow them.
        if (vodAllowed) {
            if (moviesOk) movies = app.movies.filter { it.name.contains(q, true) }.take(80)
            if (seriesOk) series = app.series.filter { it.name.contains(q, true) }.take(80)
        }
        SearchHit(chans, movies, series)
    }
    hit.value = r
    searching.value = false
    if (r.channels.isNotEmpty() || r.movies.isNotEmpty() || r.series.isNotEmpty()) {
        // Only store the query in history once it has stayed unchanged for a while
        delay(3000)
        // Reads st.query again, so the current untrimmed text is saved.
        saveSearchHistory(app, history, st.query)
    }
}

/** Puts [query] first in the library's search history (at most 10) and shows it in [history]. */
fun saveSearchHistory(app: MdetvApp, history: MutableState<List<String>>, query: String) {
    val q = query.trim()
    if (q.isEmpty()) return
    val searches = app.library.data.searches
    searches.remove(q)
    searches.add(0, q)
    while (searches.size > 10) searches.removeAt(searches.size - 1)
    app.library.save()
    history.value = searches.toList()
}
