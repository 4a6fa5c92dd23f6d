// Stand-in for Media3's Util: inferContentType, which tells HLS (a path ending in .m3u8) from the rest.
package androidx.media3.common.util

import android.net.Uri
import androidx.media3.common.C

object Util {
    fun inferContentType(uri: Uri): Int =
        if (uri.path?.endsWith(".m3u8", ignoreCase = true) == true) C.CONTENT_TYPE_HLS else C.CONTENT_TYPE_OTHER
}
