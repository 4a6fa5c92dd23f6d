// Stand-in for Media3's DefaultExtractorsFactory: the stand-in does not demux, so the settings are not
// used.
package androidx.media3.extractor

import androidx.media3.common.Format
import androidx.media3.extractor.text.SubtitleParser

class DefaultExtractorsFactory {
    fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory) = this
    fun setTsExtractorFlags(flags: Int) = this
    fun setTsSubtitleFormats(subtitleFormats: List<Format>) = this
    fun setConstantBitrateSeekingEnabled(constantBitrateSeekingEnabled: Boolean) = this
    fun setConstantBitrateSeekingAlwaysEnabled(constantBitrateSeekingAlwaysEnabled: Boolean) = this
}
