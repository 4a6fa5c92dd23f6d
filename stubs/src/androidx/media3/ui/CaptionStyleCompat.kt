// Stand-in for Media3's CaptionStyleCompat: the caption colours, edge and typeface, kept as given.
package androidx.media3.ui

import android.graphics.Typeface

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?,
) {
    companion object {
        const val EDGE_TYPE_NONE = 0
        const val EDGE_TYPE_OUTLINE = 1
    }
}
