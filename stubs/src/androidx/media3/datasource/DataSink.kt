// Stand-in for Media3's DataSink: where a CacheDataSource writes what it reads from upstream.
package androidx.media3.datasource

interface DataSink {
    fun open(dataSpec: DataSpec)
    fun write(buffer: ByteArray, offset: Int, length: Int)
    fun close()

    fun interface Factory {
        fun createDataSink(): DataSink
    }
}
