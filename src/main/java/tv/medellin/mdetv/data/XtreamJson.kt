package tv.medellin.mdetv.data

import android.content.Context
import java.io.File

/** Storage volumes: the app's folders on internal storage and on USB drives, and their space. */
object XtreamJson {
    data class Volume(val filesDir: File, val freeBytes: Long, val totalBytes: Long, val id: String?)

    private fun volume(dir: File) = Volume(dir, dir.usableSpace, dir.totalSpace, dir.parentFile?.parentFile?.parentFile?.parentFile?.name)

    /** [dir]'s volume; with [create] the folder is made first so its space can be read. */
    fun measure(dir: File, create: Boolean): Volume? = runCatching {
        if (create) dir.mkdirs()
        volume(dir)
    }.getOrNull()

    /** The app's folders on every external volume (the first is the built-in one). */
    fun usbAppFilesDirs(ctx: Context): List<File> = ctx.getExternalFilesDirs(null).filterNotNull()

    /** The first removable volume's app folder, if a drive is attached. */
    fun usbVolume(ctx: Context): Volume? = usbAppFilesDirs(ctx).drop(1).firstOrNull()?.let { volume(it) }

    /** Timeshift never stays on a USB drive: a leftover ring there is deleted. */
    fun purgeUsbTimeshift(ctx: Context) {
        usbAppFilesDirs(ctx).drop(1).forEach { File(it, "timeshift").deleteRecursively() }
    }

    /** "12.3 GB free of 32.0 GB", or "Unknown" when the sizes could not be read. */
    fun spaceLabel(freeMb: Long, totalMb: Long): String =
        if (freeMb < 0 || totalMb <= 0) "Unknown" else "%.1f GB free of %.1f GB".format(freeMb / 1024.0, totalMb / 1024.0)
}
