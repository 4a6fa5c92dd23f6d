// Stand-in for Media3's FileDataSource: reads a local file (the URI's path) from the DataSpec position.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C
import java.io.FileNotFoundException
import java.io.RandomAccessFile

class FileDataSource : BaseDataSource(false) {
    private var uri: Uri? = null
    private var file: RandomAccessFile? = null
    private var bytesRemaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        val f = RandomAccessFile(dataSpec.uri.path ?: throw FileNotFoundException(dataSpec.uri.toString()), "r")
        f.seek(dataSpec.position)
        file = f
        uri = dataSpec.uri
        // A position past the end gives 0 bytes here, where Media3's FileDataSource throws an
        // out-of-range FileDataSourceException; the DataSpec length is ignored.
        bytesRemaining = (f.length() - dataSpec.position).coerceAtLeast(0L)
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val n = file!!.read(buffer, offset, minOf(bytesRemaining, length.toLong()).toInt())
        if (n == -1) return C.RESULT_END_OF_INPUT
        bytesRemaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        val f = file ?: return
        file = null
        f.close()
        transferEnded()
    }
}
