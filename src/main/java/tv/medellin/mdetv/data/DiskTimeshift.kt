package tv.medellin.mdetv.data

/** Sizing of the on-disk timeshift ring from the buffer_size setting ("6h") and free storage. */
object DiskTimeshift {
    /** buffer_size values that keep the pause in memory (no disk ring). */
    val RamKeys = setOf("default", "big30")

    /** "6h" gives 6; any other value gives 0 (a memory preset). */
    fun hoursFromSetting(s: String): Int = s.removeSuffix("h").takeIf { s.endsWith("h") }?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    /** Whole hours of ring that fit in [freeMb], keeping 1 GB free, at 4 GB per hour. */
    fun maxHours(freeMb: Long): Int = ((freeMb - 1024) / 4096).coerceIn(0, 48).toInt()
}
