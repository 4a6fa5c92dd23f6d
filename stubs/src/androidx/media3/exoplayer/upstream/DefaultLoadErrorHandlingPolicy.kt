// Stand-in for Media3's DefaultLoadErrorHandlingPolicy: a missing file is final; other load errors are
// retried after one second per earlier failure, at most five, up to the given retry count.
package androidx.media3.exoplayer.upstream

import androidx.media3.common.C
import java.io.FileNotFoundException

open class DefaultLoadErrorHandlingPolicy(private val minimumLoadableRetryCount: Int) : LoadErrorHandlingPolicy {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        if (loadErrorInfo.exception is FileNotFoundException) C.TIME_UNSET
        else minOf((loadErrorInfo.errorCount - 1) * 1000L, 5000L)

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = minimumLoadableRetryCount
}
