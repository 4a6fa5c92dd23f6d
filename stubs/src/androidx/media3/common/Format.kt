// Stand-in for Media3's Format: the track description fields the app reads, made with Format.Builder.
package androidx.media3.common

/**
 * Only these five fields exist here; Media3's Format also carries codecs, bitrate, frame size,
 * role flags and more.
 */
class Format private constructor(
    val id: String?,
    val label: String?,
    val language: String?,
    val sampleMimeType: String?,
    val selectionFlags: Int,
) {
    class Builder {
        private var id: String? = null
        private var label: String? = null
        private var language: String? = null
        private var sampleMimeType: String? = null
        private var selectionFlags = 0

        fun setId(id: Int) = apply { this.id = id.toString() }
        fun setLabel(label: String?) = apply { this.label = label }
        fun setLanguage(language: String?) = apply { this.language = language }
        fun setSampleMimeType(sampleMimeType: String?) = apply { this.sampleMimeType = sampleMimeType }
        fun setSelectionFlags(selectionFlags: Int) = apply { this.selectionFlags = selectionFlags }
        fun build() = Format(id, label, language, sampleMimeType, selectionFlags)
    }
}
