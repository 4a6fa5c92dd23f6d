/*
 * Binds one movie to its handler as a no-argument function object.
 */
package tv.medellin.mdetv.ui

import tv.medellin.mdetv.data.Movie

class MovieOpenAction(
    private val onMovie: (Movie) -> Unit,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        onMovie(movie)
    }
}
