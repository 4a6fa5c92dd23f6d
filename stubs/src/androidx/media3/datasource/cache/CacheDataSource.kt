// Stand-in for Media3's CacheDataSource: reads a resource from its SimpleCache file and what the cache
// lacks from upstream, writing that through the sink when there is one. FLAG_BLOCK_ON_CACHE waits while
// another writer fills the file; FLAG_IGNORE_CACHE_ON_ERROR turns to upstream when the cache fails.
package androidx.media3.datasource.cache

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InterruptedIOException

/**
 * The event listener is taken but never called, unlike Media3's CacheDataSource, which reports
 * cached bytes read and an ignored cache to it.
 */
class CacheDataSource(
    internal val cache: SimpleCache,
    private val upstreamDataSource: DataSource,
    private val cacheReadDataSource: DataSource,
    private val cacheWriteDataSink: DataSink?,
    private val flags: Int,
    eventListener: EventListener?,
) : DataSource {

    interface EventListener

    private var dataSpec: DataSpec? = null
    private var key = ""
    private var position = 0L
    private var current: DataSource? = null
    private var writing = false   // the sink is open for the upstream read
    private var ignoreCache = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        key = dataSpec.uri.toString()
        position = dataSpec.position
        ignoreCache = false
        return openNext()
    }

    // The cache file when it has bytes at position (or is being filled and reads block), else upstream.
    private fun openNext(): Long {
        val file = cache.fileFor(key)
        val cached = file.length()
        val block = (flags and FLAG_BLOCK_ON_CACHE) != 0
        if (!ignoreCache && (position < cached || (block && cache.isWriting(key)))) {
            cache.touch(key)
            cacheReadDataSource.open(DataSpec(Uri.fromFile(file)).buildUpon().setPosition(position).build())
            current = cacheReadDataSource
            return if (cache.isComplete(key)) cached - position else C.LENGTH_UNSET.toLong()
        }
        // A position past the end of a complete resource returns 0 here, and reads then end, where
        // Media3's CacheDataSource throws an out-of-range DataSourceException.
        if (!ignoreCache && cache.isComplete(key)) return 0L
        val spec = dataSpec!!.buildUpon().setPosition(position).build()
        val length = upstreamDataSource.open(spec)
        current = upstreamDataSource
        writing = cacheWriteDataSink != null && !ignoreCache &&
            try { cacheWriteDataSink.open(spec); true } catch (e: IOException) { false }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        while (true) {
            val source = current ?: return C.RESULT_END_OF_INPUT
            val n = try {
                source.read(buffer, offset, length)
            } catch (e: IOException) {
                if (source !== cacheReadDataSource || (flags and FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw e
                source.close()
                current = null
                ignoreCache = true
                openNext()
                continue
            }
            if (n != C.RESULT_END_OF_INPUT) {
                position += n
                if (writing) cacheWriteDataSink!!.write(buffer, offset, n)
                return n
            }
            source.close()
            current = null
            if (source === upstreamDataSource) {
                // Upstream ran to its end, so the cache file now holds the whole resource.
                if (writing) {
                    writing = false
                    cacheWriteDataSink!!.close()
                    cache.markComplete(key)
                }
                return C.RESULT_END_OF_INPUT
            }
            if (cache.isComplete(key) && position >= cache.fileFor(key).length()) return C.RESULT_END_OF_INPUT
            if ((flags and FLAG_BLOCK_ON_CACHE) != 0 && cache.isWriting(key)) {
                try { Thread.sleep(50) } catch (e: InterruptedException) { throw InterruptedIOException() }
            }
            openNext()
        }
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun close() {
        dataSpec = null
        try {
            current?.close()
        } finally {
            current = null
            if (writing) {
                writing = false
                cacheWriteDataSink!!.close()
            }
        }
    }

    /**
     * Only upstream transfers reach the listener here; Media3's CacheDataSource also adds it to
     * the cache-read source.
     */
    override fun addTransferListener(transferListener: TransferListener) = upstreamDataSource.addTransferListener(transferListener)

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (current === upstreamDataSource) upstreamDataSource.responseHeaders else emptyMap()

    class Factory : DataSource.Factory {
        private var cache: SimpleCache? = null
        private var upstreamFactory: DataSource.Factory? = null
        // Writes through the cache unless set to null.
        private var sinkFactory: DataSink.Factory? = DataSink.Factory { CacheDataSink(cache!!) }
        private var flags = 0

        fun setCache(cache: SimpleCache) = apply { this.cache = cache }
        fun setUpstreamDataSourceFactory(upstreamDataSourceFactory: DataSource.Factory?) =
            apply { upstreamFactory = upstreamDataSourceFactory }
        fun setCacheWriteDataSinkFactory(cacheWriteDataSinkFactory: DataSink.Factory?) =
            apply { sinkFactory = cacheWriteDataSinkFactory }
        fun setFlags(flags: Int) = apply { this.flags = flags }

        // A null upstream factory throws here, where Media3's Factory builds a data source that
        // reads from the cache only.
        override fun createDataSource() = CacheDataSource(
            cache!!, upstreamFactory!!.createDataSource(), FileDataSource(), sinkFactory?.createDataSink(), flags, null,
        )
    }

    companion object {
        const val FLAG_BLOCK_ON_CACHE = 1
        const val FLAG_IGNORE_CACHE_ON_ERROR = 2
    }
}
