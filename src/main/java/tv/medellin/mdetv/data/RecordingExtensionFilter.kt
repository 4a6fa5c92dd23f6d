/*
 * Accepts only regular files whose lowercase extension, the text after the last dot, is in
 * RecordingStorage.EXTENSIONS.
 */
package tv.medellin.mdetv.data

import java.io.File
import java.io.FileFilter

class RecordingExtensionFilter : FileFilter {
    override fun accept(f: File?): Boolean {
        if (f == null || !f.isFile) return false
        return RecordingStorage.EXTENSIONS.contains(f.name.substringAfterLast('.', "").lowercase())
    }
}
