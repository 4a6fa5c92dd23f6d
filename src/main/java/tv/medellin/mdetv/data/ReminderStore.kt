/*
 * Holds reminders in memory and mirrors them to one JSON file. The constructor loads the file once
 * and leaves the list empty if it is unreadable or malformed; each change takes gate and rewrites
 * the whole file.
 */
package tv.medellin.mdetv.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

class ReminderStore(val file: File) {

    val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    val gate = Any()
    val items = ArrayList<Reminder>()

    init {
        if (file.exists()) {
            runCatching {
                items.addAll(
                    json.decodeFromString(ListSerializer(Reminder.serializer()), file.readText())
                )
            }
        }
    }

    fun persistLocked() {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ListSerializer(Reminder.serializer()), items))
    }

    /**
     * Replaces any reminder with the same id, moving it to the end.
     */
    fun add(r: Reminder) = synchronized(gate) { items.removeAll { it.id == r.id }; items += r; persistLocked() }

    fun cancel(r: Reminder) = synchronized(gate) { items.removeAll { it.id == r.id }; persistLocked() }

    companion object
}
