/*
 * Loads movie details off the main thread into info; a null result leaves info unchanged.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Movie

suspend fun updateMovieInfo(app: MdetvApp, m: Movie, info: MutableState<Movie?>) {
    val detailed = withContext(Dispatchers.IO) { fetchMovieInfo(app, m) }
    if (detailed != null) {
        // Fields already known from m override whatever the details call returned.
        info.value = detailed.copy(id = m.id, name = m.name, categoryId = m.categoryId, poster = m.poster, rating = m.rating, added = m.added, streamUrl = m.streamUrl)
    }
}
