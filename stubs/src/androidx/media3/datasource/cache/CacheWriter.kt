// Stand-in for Media3's CacheWriter: reads a DataSpec through a CacheDataSource to its end so the
// resource lands in the cache, reporting progress; cancel() makes cache() stop with InterruptedIOException.
package androidx.media3.datasource.cache

import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.InterruptedIOException

class CacheWriter(
    private val dataSource: CacheDataSource,
    private val dataSpec: DataSpec,
    temporaryBuffer: ByteArray?,
    private val progressListener: ProgressListener?,
) {
    fun interface ProgressListener {
        fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long)
    }

    private val buffer = temporaryBuffer ?: ByteArray(128 * 1024)
    @Volatile private var isCanceled = false

    fun cancel() {
        isCanceled = true
    }

    fun cache() {
        if (isCanceled) throw InterruptedIOException()
        val requestLength = dataSource.open(dataSpec)
        var bytesCached = 0L
        try {
            while (true) {
                if (isCanceled) throw InterruptedIOException()
                val n = dataSource.read(buffer, 0, buffer.size)
                if (n == C.RESULT_END_OF_INPUT) break
                bytesCached += n
                progressListener?.onProgress(requestLength, bytesCached, n.toLong())
            }
        } finally {
            dataSource.close()
        }
    }
}
