/*
 * Bundles a click handler as a no-argument function object: the mode number picks the behaviour,
 * and invoke casts the three untyped slots to the types that mode expects. Callers must pass the
 * slots in that order, or a ClassCastException is thrown.
 */
package tv.medellin.mdetv.ui

class VodScreenAction(
	private val classId: Int,
	private val first: Any?,
	private val second: Any?,
	private val third: Any?,
) : () -> Unit {
	override fun invoke() {
		when (classId) {
			0 -> {
				val item = first
				// Items that are neither Movie nor Series do nothing.
				if (item is tv.medellin.mdetv.data.Movie) {
					(second as (tv.medellin.mdetv.data.Movie) -> Unit).invoke(item)
				} else if (item is tv.medellin.mdetv.data.Series) {
					(third as (tv.medellin.mdetv.data.Series) -> Unit).invoke(item)
				}
			}

			1 -> {
				(first as tv.medellin.mdetv.MdetvApp).deleteRecording(second as java.io.File)
				(third as androidx.compose.runtime.MutableIntState).intValue++
			}

			2 -> {
				(second as androidx.compose.runtime.MutableState<tv.medellin.mdetv.data.Channel?>).value =
					first as tv.medellin.mdetv.data.Channel
				(third as androidx.compose.runtime.MutableState<Boolean>).value = false
			}

			3 -> {
				val app = first as tv.medellin.mdetv.MdetvApp
				val reminder = second as tv.medellin.mdetv.data.Reminder
				val reminders = app.reminders
				// The removal by id and the save run under one lock, so persistLocked writes the
				// pruned list. An absent id still triggers a save.
				synchronized(reminders.gate) {
					reminders.items.removeAll { it.id == reminder.id }
					reminders.persistLocked()
				}
				(third as androidx.compose.runtime.MutableIntState).intValue++
				app.setToast("Reminder removed")
			}

			else -> {
				(first as (tv.medellin.mdetv.data.Episode, List<*>) -> Unit).invoke(
					second as tv.medellin.mdetv.data.Episode,
					third as List<tv.medellin.mdetv.data.Episode>,
				)
			}
		}
	}
}
