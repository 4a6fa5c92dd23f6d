// Stand-in for Media3's DefaultTsPayloadReaderFactory: the TS reader flags the app names.
package androidx.media3.extractor.ts

object DefaultTsPayloadReaderFactory {
    const val FLAG_ALLOW_NON_IDR_KEYFRAMES = 1
    const val FLAG_DETECT_ACCESS_UNITS = 1 shl 3
    const val FLAG_OVERRIDE_CAPTION_DESCRIPTORS = 1 shl 5
    const val FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS = 1 shl 6
}
