package tv.medellin.mdetv.data

/** One sports event and the networks carrying it. */
data class SportFixture(
    val sport: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val live: Boolean,
    val networks: ArrayList<String>,
)
