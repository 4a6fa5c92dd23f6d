// Stand-in for Media3's OkHttpDataSource: a GET over the app's OkHttp client (a Range header from the
// DataSpec position); the response body is the data; a bad status throws InvalidResponseCodeException.
package androidx.media3.datasource.okhttp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.InputStream

open class OkHttpDataSource internal constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
) : BaseDataSource(true), HttpDataSource {

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        override fun createDataSource() = OkHttpDataSource(callFactory, userAgent)
    }

    private var uri: Uri? = null
    private var response: Response? = null
    private var body: InputStream? = null
    private var bytesRemaining = 0L   // C.LENGTH_UNSET when the server gave no length
    private var headers: Map<String, List<String>> = emptyMap()

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        val request = Request.Builder().url(dataSpec.uri.toString())
        userAgent?.let { request.header("User-Agent", it) }
        if (dataSpec.position != 0L) request.header("Range", "bytes=${dataSpec.position}-")
        val r = callFactory.newCall(request.build()).execute()
        headers = r.headers.toMultimap()
        // Any non-2xx status throws here, including a 416 for a position at the resource's end,
        // which Media3's OkHttpDataSource opens as zero bytes.
        if (!r.isSuccessful) {
            r.close()
            throw HttpDataSource.InvalidResponseCodeException(r.code, r.message)
        }
        val stream = r.body!!.byteStream()
        // A server that ignored the Range header sends the whole body: skip to the position.
        val skip = if (r.code == 200) dataSpec.position else 0L
        stream.skipNBytes(skip)
        val contentLength = r.body!!.contentLength()
        bytesRemaining = if (contentLength < 0) C.LENGTH_UNSET.toLong() else contentLength - skip
        response = r
        body = stream
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val max = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length else minOf(bytesRemaining, length.toLong()).toInt()
        val n = body!!.read(buffer, offset, max)
        if (n == -1) return C.RESULT_END_OF_INPUT
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    /**
     * The headers remain after close() here, where Media3's OkHttpDataSource returns an empty map
     * once no response is open.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = headers

    override fun close() {
        uri = null
        val r = response ?: return
        response = null
        body = null
        r.close()
        transferEnded()
    }
}
