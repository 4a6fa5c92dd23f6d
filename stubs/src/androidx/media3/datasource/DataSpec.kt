// Stand-in for Media3's DataSpec: the URI to read and the byte position to start at.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C

class DataSpec private constructor(val uri: Uri, val position: Long, val length: Long) {
    constructor(uri: Uri) : this(uri, 0L, C.LENGTH_UNSET.toLong())

    fun buildUpon() = Builder(uri, position, length)

    class Builder internal constructor(private val uri: Uri, private var position: Long, private val length: Long) {
        fun setPosition(position: Long) = apply { this.position = position }
        fun build() = DataSpec(uri, position, length)
    }
}
