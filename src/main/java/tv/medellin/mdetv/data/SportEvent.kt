package tv.medellin.mdetv.data

/**
 * channel and section may be null.
 */
data class SportEvent(
    val sport: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val live: Boolean,
    val channel: Channel?,
    val outlets: String,
    val section: String?,
)
