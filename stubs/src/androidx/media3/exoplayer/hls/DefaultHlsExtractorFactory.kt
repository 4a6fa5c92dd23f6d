// Stand-in for Media3's DefaultHlsExtractorFactory: the stand-in does not demux segments, so the
// settings are not used.
package androidx.media3.exoplayer.hls

import androidx.media3.extractor.text.SubtitleParser

class DefaultHlsExtractorFactory(payloadReaderFactoryFlags: Int, exposeCea608WhenMissingDeclarations: Boolean) {
    fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory) = this
}
