/*
 * Holds one series episode's metadata and stream URL, with an episode-prefixed lookup key.
 */
package tv.medellin.mdetv.data

data class Episode(
    val id: String,
    val seriesId: String,
    val season: Int,
    val number: Int,
    val title: String,
    val plot: String?,
    val image: String?,
    val durationSeconds: Double?,
    val streamUrl: String,
) {
    val key: String get() = "episode:$id"
}
