package tv.medellin.mdetv.ui

/** Search results grouped into channels, movies and series. */
data class SearchHit(
    val channels: List<Channel> = emptyList(),
    val movies: List<VodItem> = emptyList(),
    val series: List<SeriesRow> = emptyList(),
)
