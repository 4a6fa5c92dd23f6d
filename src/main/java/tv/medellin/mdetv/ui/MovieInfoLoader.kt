package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Movie

/**
 * Returns null when there is no VOD client or the call throws; otherwise m with its details.
 */
fun fetchMovieInfo(app: MdetvApp, m: Movie): Movie? {
    return try {
        val vod = app.vodClient() ?: return null
        vod.movieInfo(m)
    } catch (e: Exception) {
        null
    }
}
