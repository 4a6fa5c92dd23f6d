package tv.medellin.mdetv.data

/**
 * If stop <= start, progress is 0, which avoids dividing by zero. For example, start 0, stop 100
 * and now 25 give 0.25.
 */
data class Programme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String?,
) {
    /** 0..1 progress through the programme at [now]; 0 if the programme hasn't started. */
    fun progress(now: Long): Float =
        if (stop <= start) 0f else ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
}
