package tv.medellin.mdetv.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.RandomAccessFile

/**
 * Plays a file that is still being written: at end-of-data the source waits for the
 * file to grow instead of ending the stream, and reports unknown length while
 * [stillGrowing] returns true.
 */
class GrowingFileDataSource(private val stillGrowing: () -> Boolean) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var file: RandomAccessFile? = null
    private var pos = 0L

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        val u = dataSpec.uri
        val path = u.path ?: throw IllegalArgumentException("no path")
        val f = RandomAccessFile(File(path), "r")
        file = f
        uri = u
        pos = dataSpec.position
        val size = f.length()
        // A start past the end is clamped to the current end.
        if (pos > size) pos = size
        f.seek(pos)
        transferStarted(dataSpec)
        // While the file grows, the length is reported as unset so the player does not stop at the
        // current size.
        if (stillGrowing()) return C.LENGTH_UNSET.toLong()
        return (size - pos).coerceAtLeast(0L)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // After close, every read ends the input.
        val f = file ?: return C.RESULT_END_OF_INPUT
        val n = f.read(buffer, offset, length)
        if (n != -1) {
            pos += n
            bytesTransferred(n)
            return n
        }
        // End of what's on disk: if the file is no longer growing this is END_OF_INPUT
        // for real; otherwise wait for more bytes to land.
        while (stillGrowing()) {
            try {
                // Poll every 250 ms. An interrupt ends the stream.
                Thread.sleep(250)
            } catch (e: InterruptedException) {
                return C.RESULT_END_OF_INPUT
            }
            val size = try { f.length() } catch (_: Exception) { return C.RESULT_END_OF_INPUT }
            if (size > pos) {
                // Seek back to pos, because the read that failed was at end of file.
                try { f.seek(pos) } catch (_: Exception) { return C.RESULT_END_OF_INPUT }
                val m = f.read(buffer, offset, length)
                if (m != -1) {
                    pos += m
                    bytesTransferred(m)
                    return m
                }
                return C.RESULT_END_OF_INPUT
            }
        }
        return C.RESULT_END_OF_INPUT
    }

    override fun close() {
        uri = null
        try { file?.close() } catch (_: Exception) {}
        file = null
        transferEnded()
    }
}
