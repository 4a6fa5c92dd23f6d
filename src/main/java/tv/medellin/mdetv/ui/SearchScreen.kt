/*
 * Runs a search as the user types and lists what matches: channels first, then movies, then
 * series. The query lives in a remembered SearchState, and a LaunchedEffect keyed on it runs
 * runSearch, which fills hit and the searching flag. Movie and series lists load only when
 * hide_vod_series is off. hide_movies and hide_series reach runSearch as separate flags. Channel
 * rows take the TV or phone form by isTv. The field asks for focus after the first composition and
 * again through RefocusAfterSupportBar.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

/** Search by name or number: channels, and with VOD movies and series; earlier queries under the field. */
@Composable
fun SearchScreen(app: MdetvApp, isTv: Boolean, onChannel: (Channel) -> Unit, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit) {
    // Remembered across recompositions; the text field writes its query and the search effect is
    // keyed on it.
    val st = remember { SearchState() }
    val hit = remember { mutableStateOf(SearchHit()) }
    val searching = remember { mutableStateOf(false) }
    // A snapshot of the library's saved searches taken once, then handed to runSearch with the
    // other state holders.
    val history = remember { mutableStateOf(app.library.data.searches.toList()) }
    val field = remember { FocusRequester() }
    // Read on every composition; the effect below starts the VOD loads on first composition and
    // again whenever this flips to true.
    val vodAllowed = !app.settings.bool("hide_vod_series")
    LaunchedEffect(vodAllowed) { if (vodAllowed) { app.loadMovies(); app.loadSeries() } }
    // Keying on app.movies and app.series runs the search again once the VOD lists arrive, so a
    // query typed earlier also gets movie and series hits. A new query cancels the run still in
    // flight, because LaunchedEffect cancels its coroutine when a key changes.
    LaunchedEffect(st.query, app.movies, app.series) {
        runSearch(st, hit, searching, app, vodAllowed, !app.settings.bool("hide_movies"), !app.settings.bool("hide_series"), history)
    }
    // normal_clock on means am/pm, so the 24-hour flag is its negation.
    val h24 = !app.settings.bool("normal_clock")
    val r = hit.value
    Column(Modifier.fillMaxSize().background(C.current.bg).padding(28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Header("Search", "Channels, movies and series")
        BasicTextField(
            st.query, { st.query = it }, singleLine = true,
            textStyle = TextStyle(C.current.text, 22.sp), cursorBrush = SolidColor(C.current.brandHi),
            modifier = Modifier.width(560.dp).focusRequester(field)
                .background(C.current.surface, RoundedCornerShape(12.dp))
                .border(2.dp, C.current.surfaceHi, RoundedCornerShape(12.dp)).padding(14.dp),
        )
        // History shows only while the trimmed query is shorter than two characters, e.g. "a "
        // trims to length 1 and keeps the list visible.
        if (st.query.trim().length < 2 && history.value.isNotEmpty()) Body("Recent: " + history.value.joinToString("  ·  "), dim = true, size = 14)
        if (searching.value) Body("Searching…", dim = true)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Channels go by index to ChannelItem on a TV or PhoneResultItem on a phone; movies
            // and series follow as labelled focus rows.
            items(r.channels.size) { i ->
                if (isTv) ChannelItem(r.channels, app, h24, onChannel, i) else PhoneResultItem(r.channels, app, h24, onChannel, i)
            }
            items(r.movies) { m -> FocusRow(onClick = { onMovie(m) }, fillWidth = true) { Body("Movie  ·  ${m.name}") } }
            items(r.series) { s -> FocusRow(onClick = { onSeries(s) }, fillWidth = true) { Body("Series  ·  ${s.name}") } }
        }
    }
    // Runs after the first composition, once the field's requester is attached.
    LaunchedEffect(Unit) { requestSearchFocus(field) }
    RefocusAfterSupportBar(field)
}
