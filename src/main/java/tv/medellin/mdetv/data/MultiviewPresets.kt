/*
 * Keeps multiview presets as a JSON array in one file; save reads the current list through list()
 * and rewrites the whole file with the new preset appended.
 */
package tv.medellin.mdetv.data

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MultiviewPresets(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A missing file or any decode error yields an empty list, and presets with no panes are
     * dropped.
     */
    fun list(): List<MultiviewPreset> = if (file.exists()) try {
        json.decodeFromString(ListSerializer(MultiviewPreset.serializer()), file.readText())
            .filter { it.panes.isNotEmpty() }
    } catch (e: Exception) {
        emptyList()
    } else emptyList()

    /** Adds [p] to the saved presets. */
    fun save(p: MultiviewPreset) {
        file.writeText(json.encodeToString(ListSerializer(MultiviewPreset.serializer()), list() + p))
    }

    companion object
}
