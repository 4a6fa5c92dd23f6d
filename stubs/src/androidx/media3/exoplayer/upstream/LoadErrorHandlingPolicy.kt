// Stand-in for Media3's LoadErrorHandlingPolicy: how long to wait before retrying a failed load, and how
// many retries a load gets before its error is final.
package androidx.media3.exoplayer.upstream

import java.io.IOException

interface LoadErrorHandlingPolicy {
    fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long
    fun getMinimumLoadableRetryCount(dataType: Int): Int

    class LoadErrorInfo(val exception: IOException, val errorCount: Int)
}
