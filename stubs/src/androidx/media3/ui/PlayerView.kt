// Stand-in for Media3's PlayerView: a FrameLayout that keeps the player set on it and holds a SubtitleView as its
// child, attached and detached with it (it shows no video: the stand-in player decodes none).
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    val subtitleView: SubtitleView? = SubtitleView(context).also(::addView)
}
