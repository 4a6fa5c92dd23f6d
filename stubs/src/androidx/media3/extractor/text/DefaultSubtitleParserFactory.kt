// Stand-in for Media3's DefaultSubtitleParserFactory: a SubtitleParser.Factory (nothing is parsed here).
package androidx.media3.extractor.text

class DefaultSubtitleParserFactory : SubtitleParser.Factory
