package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

@Composable
fun VodScreen(app: MdetvApp, isSeries: Boolean, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit, setBackHandler: (((() -> Boolean)?) -> Unit)?) {
    LaunchedEffect(isSeries) { if (isSeries) app.loadSeries() else app.loadMovies() }
    val ready = if (isSeries) app.seriesReady else app.moviesReady
    val inCats = remember { mutableStateOf(true) }
    val catFocus = remember { FocusRequester() }
    // Back from the grid first returns focus to the category list
    DisposableEffect(ready) {
        // Returning false while focus is already in the categories lets the caller handle back
        // itself.
        if (ready) setBackHandler?.invoke { if (inCats.value) false else { inCats.value = true; catFocus.requestFocus(); true } }
        // Clears the handler when leaving or when ready changes, so no stale lambda outlives this
        // screen.
        onDispose { setBackHandler?.invoke(null) }
    }
    if (!ready) { Box(Modifier.fillMaxSize().background(C.current.bg), contentAlignment = Alignment.Center) { Body("Loading library…", true) }; return }
    val cats = if (isSeries) app.seriesCats else app.movieCats
    val sortIdx = remember { mutableIntStateOf(0) }; val sortKey = if (isSeries) "series_sort" else "movies_sort"
    // The saved sort value is a key, so changing the setting re-sorts.
    val list = remember(sortIdx.intValue, app.movies, app.series, cats, app.settings.raw(sortKey)) {
        var items: List<Any> = if (isSeries) app.series else app.movies
        // 0 = recently added (top 100), 1 = everything, 2.. = a category
        when (sortIdx.intValue) {
            // The key is added for movies and lastModified for series, turned into text; null or
            // non-numeric values become 0 and sort last, so "1700000000" ranks above a missing
            // date.
            0 -> items = items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.added ?: (it as? Series)?.lastModified).toString().toLongOrNull() ?: 0L }).take(100)
            1 -> {}
            else -> {
                // Indices 0 and 1 are the fixed entries, so category n sits at n + 2; an
                // out-of-range index gives null and leaves the list unfiltered.
                val id = cats.getOrNull(sortIdx.intValue - 2)?.id
                if (id != null) items = items.filter { item -> ((item as? Movie)?.categoryId ?: if (item is Series) item.categoryId else "") == id }
            }
        }
        // Recently added keeps its newest-first top 100 and ignores the saved sort setting.
        if (sortIdx.intValue == 0) items else when (app.settings.raw(sortKey)) {
            "az" -> items.sortedWith(compareBy<Any> { ((it as? Movie)?.name ?: (it as? Series)?.name).orEmpty().lowercase() })
            "za" -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.name ?: (it as? Series)?.name).orEmpty().lowercase() })
            "rating" -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.rating ?: (it as? Series)?.rating).toString().toDoubleOrNull() ?: 0.0 })
            else -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.added ?: (it as? Series)?.lastModified).toString().toLongOrNull() ?: 0L })
        }
    }
    val gridFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().background(C.current.bg).padding(24.dp)) {
        Column(Modifier.width(280.dp)) {
            Header("Library", if (isSeries) "TV Shows" else "Movies")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) { catList(cats, catFocus, sortIdx, inCats) }
        }
        Gap(20)
        val first = list.firstOrNull()
        LazyVerticalGrid(columns = GridCells.Adaptive(150.dp), modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(list) { item ->
                Box((if (item === first) Modifier.focusRequester(gridFocus) else Modifier).onFocusChanged { if (it.hasFocus) inCats.value = false }) {
                    when (item) { is Movie -> PosterCard("🎬", item.name, item.icon, item.rating, { onMovie(item) }); is Series -> PosterCard("📺", item.name, item.cover, item.rating, { onSeries(item) }); else -> {} }
                }
            }
        }
    }
    // Runs whenever the list changes and moves focus to the first card, which also sets inCats to
    // false; runCatching absorbs the failure when the requester is not attached yet.
    LaunchedEffect(list) { if (list.isNotEmpty()) runCatching { gridFocus.requestFocus() } }
}
