package tv.medellin.mdetv.ui

/** One menu entry: name + what it runs. [onLongPress] is an optional
 *  long-press action; [description] is an optional caption for the entry;
 *  [pin] marks a pinned entry. */
data class MenuEntry(
  val name: String, val onLongPress: (() -> Unit)? = null,
  val description: String? = null, val pin: Boolean = false, val onClick: () -> Unit
)
