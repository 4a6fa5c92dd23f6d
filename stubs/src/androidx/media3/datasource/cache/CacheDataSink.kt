// Stand-in for Media3's CacheDataSink: writes a resource into its SimpleCache file, from the start or
// appended at the end of what is cached; one writer per key.
package androidx.media3.datasource.cache

import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec
import java.io.FileOutputStream
import java.io.IOException

class CacheDataSink internal constructor(private val cache: SimpleCache) : DataSink {
    private var key: String? = null
    private var out: FileOutputStream? = null

    override fun open(dataSpec: DataSpec) {
        val k = dataSpec.uri.toString()
        if (!cache.startWrite(k)) throw IOException("$k is being written")
        val file = cache.fileFor(k)
        // A start past the cached end throws here, where Media3's cache keeps separate spans and
        // allows such gaps.
        if (dataSpec.position != 0L && dataSpec.position != file.length()) {
            cache.endWrite(k)
            throw IOException("$k: position ${dataSpec.position} leaves a gap in the cache")
        }
        key = k
        out = FileOutputStream(file, dataSpec.position != 0L)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        out!!.write(buffer, offset, length)
        cache.written()
    }

    override fun close() {
        val k = key ?: return
        key = null
        try {
            out?.close()
        } finally {
            out = null
            cache.endWrite(k)
        }
    }

    class Factory : DataSink.Factory {
        private var cache: SimpleCache? = null

        fun setCache(cache: SimpleCache) = apply { this.cache = cache }

        override fun createDataSink() = CacheDataSink(cache!!)
    }
}
