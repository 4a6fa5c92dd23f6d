package tv.medellin.mdetv.ui

import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

/** Search results grouped into channels, movies and series. */
data class SearchHit(
    val channels: List<Channel> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
)
