package tv.medellin.mdetv.data

import kotlinx.serialization.Serializable

/** A VOD category of an Xtream account. */
data class VodCategory(val id: String, val name: String)

/** A movie of an Xtream account; [key] names its progress in the library. */
data class Movie(
    val id: String,
    val name: String,
    val categoryId: String?,
    val poster: String?,
    val rating: Double?,
    val added: Long,
    val streamUrl: String,
    val plot: String? = null,
    val genre: String? = null,
    val year: String? = null,
) {
    val key: String get() = "movie:$id"
}

/** A series of an Xtream account. */
data class Series(
    val id: String,
    val name: String,
    val categoryId: String?,
    val cover: String?,
    val rating: Double?,
    val added: Long,
    val plot: String? = null,
) {
    val key: String get() = "series:$id"
}

/** Watch progress of one VOD item. */
@Serializable
data class WatchEntry(
    val key: String,
    var state: String = "watching",
    var positionSec: Double = 0.0,
    var durationSec: Double = 0.0,
    var lastWatched: Long = 0L,
    var title: String? = null,
)
