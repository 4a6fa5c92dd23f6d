package tv.medellin.mdetv.ui

/**
 * One setting of settings_catalog.json: its [key], [label], [kind], optional [help] line, its
 * options as (value, label) pairs (none for a text setting) and the [section] it sits in.
 */
data class CatItem(
    val key: String,
    val label: String,
    val kind: Int,
    val help: String?,
    val options: List<Pair<String, String>>,
    val section: String?,
)

/** One settings screen of the catalog: its [id], [title] and settings. */
data class CatScreen(val id: String, val title: String, val items: List<CatItem>)

/** Option values the catalog lists but this player does not offer, per setting key. */
val DroppedOptions: Map<String, Set<String>> = emptyMap()
