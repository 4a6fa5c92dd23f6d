package tv.medellin.mdetv.data

import android.content.Context

/**
 * Keeps the given Context for its whole lifetime.
 */
internal class HlsTsRecorder(private val context: Context) {

    /** One media segment of an HLS playlist: its duration and URL. */
    data class Seg(val dur: Double, val url: String)
}
