// Stand-in for Media3's PlayerView: a plain View that keeps the player set on it and holds a SubtitleView
// (it shows no video: the stand-in player decodes none).
package androidx.media3.ui

import android.content.Context
import android.view.View
import androidx.media3.common.Player

class PlayerView(context: Context) : View(context) {
    var player: Player? = null
    val subtitleView: SubtitleView? = SubtitleView(context)
}
