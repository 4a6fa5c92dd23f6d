// Stand-in for Media3's HttpDataSource: the HTTP data source type and its bad-status exception.
package androidx.media3.datasource

import java.io.IOException

interface HttpDataSource : DataSource {
    class InvalidResponseCodeException(val responseCode: Int, responseMessage: String?) :
        IOException("Response code: $responseCode $responseMessage")
}
