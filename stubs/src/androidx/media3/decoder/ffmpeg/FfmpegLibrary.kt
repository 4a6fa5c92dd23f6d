// Stand-in for Media3's FfmpegLibrary: there is no FFmpeg decoder here, so it reports itself unavailable.
package androidx.media3.decoder.ffmpeg

object FfmpegLibrary {
    fun isAvailable() = false

    fun getVersion(): String? = null
}
