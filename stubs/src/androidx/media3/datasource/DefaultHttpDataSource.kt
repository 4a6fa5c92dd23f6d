// Stand-in for Media3's DefaultHttpDataSource: the OkHttp data source over one shared client, following
// http<->https redirects only when allowed.
package androidx.media3.datasource

import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.OkHttpClient

/**
 * Connections come from one shared OkHttpClient with OkHttp's default 10 s connect and read
 * timeouts, where Media3's DefaultHttpDataSource defaults to 8 s.
 */
class DefaultHttpDataSource private constructor(client: OkHttpClient, userAgent: String?) : OkHttpDataSource(client, userAgent) {

    class Factory : DataSource.Factory {
        private var userAgent: String? = null
        private var allowCrossProtocolRedirects = false

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean) =
            apply { this.allowCrossProtocolRedirects = allowCrossProtocolRedirects }

        override fun createDataSource() =
            DefaultHttpDataSource(client.newBuilder().followSslRedirects(allowCrossProtocolRedirects).build(), userAgent)
    }

    private companion object {
        val client = OkHttpClient()
    }
}
