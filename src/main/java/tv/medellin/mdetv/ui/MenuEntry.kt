package tv.medellin.mdetv.ui

/** One menu entry: label + what it runs. [onLongPress] is an optional
 *  long-press action; [sub] is an optional caption for the entry. */
data class MenuEntry(
  val label: String, val onLongPress: (() -> Unit)? = null,
  val sub: String? = null, val run: () -> Unit
)
