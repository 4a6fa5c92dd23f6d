/*
 * Picks where recordings are written on a removable USB volume and provides storage helpers.
 * resolve gathers candidate volume roots from StorageManager and from app files directories, then
 * test-writes to each one. The first writable MDETV/recordings folder wins, and a recordings
 * folder inside an app-specific USB directory is used only when none works. openSystemFormat works
 * through a fixed list of settings intents and explicit components until one starts, while
 * sizeLabel and space read and format capacity for display.
 */
package tv.medellin.mdetv.data

import android.content.ContextWrapper
import android.util.Log
import java.io.File

/**
 * Elección del directorio de grabaciones en la USB y utilidades de almacenamiento.
 *
 * Primero se intenta `MDETV/recordings` en la raíz del volumen USB (visible en la PC);
 * si no se puede escribir ahí, `recordings` dentro de la carpeta propia de la app en la USB.
 */
object RecordingStorage {

    private const val PUBLIC_SUBDIR = "MDETV/recordings"
    private const val APP_SPECIFIC = "recordings"
    /**
     * Lowercase extensions without the dot; RecordingExtensionFilter lowercases names before
     * comparing, so entries must stay lowercase.
     */
    val EXTENSIONS = setOf("ts", "mp4", "mkv", "m2ts")

    /**
     * Comparison key for paths: backslashes become slashes, trailing slashes are dropped and case
     * is ignored, so "/Storage/ABCD/" and "/storage/abcd" match.
     */
    fun samePathNorm(f: File): String {
        val s = f.absolutePath.replace('\\', '/')
        return s.trimEnd('/').lowercase()
    }

    /**
     * Proves the folder is writable by writing and deleting a marker file, and creates the folder
     * as a side effect; any exception, including when dir is an existing regular file, yields
     * false.
     */
    fun probe(dir: File): Boolean = try {
        if (dir.exists() || dir.mkdirs()) {
            val t = File(dir, ".mdetv-write")
            t.writeText("ok"); t.delete(); true
        } else false
    } catch (_: Exception) { false }

    /** Destino elegido. [visibleOnStick] = queda visible en la PC/reproductor vía USB. */
    data class Target(val dir: File, val visibleOnStick: Boolean)

    fun resolve(ctx: ContextWrapper): Target? {
        val builtIn = ctx.getExternalFilesDir(null)
        val candidates = mutableListOf<File>()
        for (appRoot in XtreamJson.usbAppFilesDirs(ctx)) {
            // The device's built-in app storage is excluded so only removable volumes remain;
            // canonical paths also catch symlinked aliases that the string key misses.
            val isBuiltIn = builtIn != null && (samePathNorm(appRoot) == samePathNorm(builtIn) ||
                try { appRoot.canonicalPath == builtIn.canonicalPath } catch (_: Exception) { false })
            if (!isBuiltIn) candidates.add(appRoot)
        }
        // Raíz de la USB → carpeta MDETV/recordings visible en la PC.
        val volumeRoots = mutableListOf<File>()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                val sm = ctx.getSystemService(android.os.storage.StorageManager::class.java)
                sm?.storageVolumes?.forEach { sv ->
                    if (!sv.isPrimary && sv.state == android.os.Environment.MEDIA_MOUNTED) {
                        val dir = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) sv.directory else null
                        if (dir != null) volumeRoots.add(dir)
                        // The UUID paths are added alongside directory as guesses; ones that do
                        // not exist or cannot be written simply fail probe later.
                        sv.uuid?.let { uuid ->
                            volumeRoots.add(File("/storage/$uuid"))
                            volumeRoots.add(File("/mnt/media_rw/$uuid"))
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        for (appRoot in candidates) {
            val p = appRoot.absolutePath.replace('\\', '/')
            val marker = "/Android/data/"
            val idx = p.indexOf(marker, ignoreCase = true)
            // Cuts an app directory back to its volume root, e.g.
            // /storage/1234-ABCD/Android/data/pkg/files gives /storage/1234-ABCD; idx > 0 skips
            // paths with no marker or with the marker at the very start.
            if (idx > 0) volumeRoots.add(File(p.substring(0, idx)))
        }
        val seenVolumes = mutableSetOf<String>()
        for (root in volumeRoots) {
            // Roots are deduplicated by canonical path, falling back to the absolute path when
            // resolving fails, so one volume reached through several aliases is probed once.
            val key = try { root.canonicalPath } catch (_: Exception) { root.absolutePath }
            if (!seenVolumes.add(key)) continue
            val public = File(root, PUBLIC_SUBDIR)
            if (probe(public)) {
                Log.i("MDETV-record", "recordings public=$public")
                return Target(public, true)
            }
        }
        /**
         * Reached only when no public folder was writable; these targets are returned with
         * visibleOnStick false.
         */
        for (root in candidates) {
            val f = File(root, APP_SPECIFIC)
            if (probe(f)) {
                Log.i("MDETV-record", "recordings app-specific USB=$f")
                return Target(f, false)
            }
        }
        Log.i("MDETV-record", "recordings: no USB volume")
        return null
    }

    /** Acciones de intent conocidas para abrir el formateo del sistema. */
    val FormatActions = arrayOf(
        "com.amazon.tv.settings.usb.action.FORMAT_IN_PROGRESS",
        "com.amazon.device.settings.action.EXTERNAL_STORAGE",
        "com.android.tv.settings.action.NEW_STORAGE",
        "com.android.tv.settings.device.storage.FormatActivity.formatAsPublic",
        "android.settings.STORAGE_VOLUME_FORMAT",
        "com.android.settings.STORAGE_VOLUME_FORMAT",
        "android.settings.STORAGE_VOLUME_SETTINGS",
        "android.settings.MEMORY_CARD_SETTINGS",
        "android.os.storage.action.MANAGE_STORAGE",
        "android.settings.INTERNAL_STORAGE_SETTINGS"
    )

    val FormatComponents = arrayOf(
        android.content.ComponentName(
            "com.android.tv.settings",
            "com.android.tv.settings.device.storage.NewStorageActivity"
        ),
        android.content.ComponentName(
            "com.android.tv.settings",
            "com.android.tv.settings.device.storage.FormatActivity"
        )
    )

    fun openSystemFormat(ctx: android.content.Context): Boolean {
        val pm = ctx.packageManager
        val attempted = HashSet<String>()
        // Volume handed to the settings screens: the first non-primary, non-emulated volume not
        // being removed or ejected, else any non-primary volume, else null.
        val shared = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                val sm = ctx.getSystemService(android.os.storage.StorageManager::class.java)
                sm?.storageVolumes?.let { volumes ->
                    volumes.firstOrNull { sv ->
                        !sv.isPrimary && !sv.isEmulated &&
                            sv.state != android.os.Environment.MEDIA_REMOVED && sv.state != android.os.Environment.MEDIA_BAD_REMOVAL &&
                            sv.state != android.os.Environment.MEDIA_EJECTING && sv.state != "ejected"
                    } ?: volumes.firstOrNull { !it.isPrimary }
                }
            } catch (_: Exception) { null }
        } else null

        // Builds and starts one intent and returns true only if startActivity succeeded; each
        // component and action pair is attempted at most once.
        fun tryIntent(action: String?, component: android.content.ComponentName?): Boolean {
            val intent = android.content.Intent().apply {
                addCategory(android.content.Intent.CATEGORY_DEFAULT)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                if (component != null) setComponent(component)
                if (action != null) setAction(action)
                // Los componentes explícitos siempre reciben el volumen; las acciones solo si lo aceptan.
                if (shared != null &&
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && (
                        component != null || (action != null && (
                            action.contains("STORAGE_VOLUME", true) ||
                                action.contains("NEW_STORAGE", true) ||
                                action.contains("formatAsPublic", true) ||
                                action.contains("FORMAT_IN_PROGRESS", true)
                            ))
                        )) {
                    putExtra(android.os.storage.StorageVolume.EXTRA_STORAGE_VOLUME, shared)
                }
            }
            val key = "${component?.flattenToShortString().orEmpty()}|${action.orEmpty()}"
            if (!attempted.add(key)) return false
            // An action with no resolving activity is skipped, except the Amazon
            // FORMAT_IN_PROGRESS action and any explicit component, which are launched anyway and
            // rely on the catch below.
            if (intent.resolveActivity(pm) == null &&
                component == null &&
                action != "com.amazon.tv.settings.usb.action.FORMAT_IN_PROGRESS") {
                return false
            }
            return try {
                ctx.startActivity(intent)
                Log.i("MDETV-record", "format UI started action=$action component=$component")
                true
            } catch (e: Exception) {
                Log.w("MDETV-record", "format UI skipped action=$action component=$component: ${e.message}")
                false
            }
        }

        // Every bare action is tried first, then each explicit component paired with its matching
        // action; the first successful launch ends the search.
        for (action in FormatActions) {
            if (tryIntent(action, null)) return true
        }
        for (component in FormatComponents) {
            val action = when {
                component.className.endsWith("NewStorageActivity") ->
                    "com.android.tv.settings.action.NEW_STORAGE"
                component.className.endsWith("FormatActivity") ->
                    "com.android.tv.settings.device.storage.FormatActivity.formatAsPublic"
                else -> null
            }
            if (tryIntent(action, component)) return true
        }
        return false
    }

    /** "12.30 GB" / "850.0 MB" / "512 B". */
    fun sizeLabel(b: Long): String = when {
        // Thresholds use powers of 1024, e.g. 1536 gives 1.5 KB and 1610612736 gives 1.50 GB; the
        // decimal separator follows the default locale.
        b >= 1024L * 1024 * 1024 -> "%.2f GB".format(b / (1024.0 * 1024 * 1024))
        b >= 1024L * 1024 -> "%.1f MB".format(b / (1024.0 * 1024))
        b >= 1024L -> "%.1f KB".format(b / 1024.0)
        else -> "$b B"
    }

    data class Space(val freeBytes: Long, val totalBytes: Long)

    /** Espacio libre/total del volumen de [dir]; null si no se puede leer. */
    fun space(dir: File?): Space? = runCatching {
        /**
         * This return exits space itself because runCatching is inline; a StatFs failure on a
         * missing or invalid path is caught and also yields null.
         */
        if (dir == null) return null
        val s = android.os.StatFs(dir.path)
        Space(s.availableBytes, s.totalBytes)
    }.getOrNull()
}
