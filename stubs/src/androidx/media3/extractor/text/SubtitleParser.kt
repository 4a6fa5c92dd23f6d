// Stand-in for Media3's SubtitleParser: the Factory type the app passes around (nothing is parsed here).
package androidx.media3.extractor.text

interface SubtitleParser {
    interface Factory
}
