/*
 * Cleanup result for a Compose disposable effect that uses classId to decide how to read outer and
 * local. 0 removes a PlayerEventListener from the activity's player, and 8 runs local as a
 * callback only while the app's gate is Gate.None. Any other id removes an InfoBarListener from a
 * PlayerHolder's player. outer and local must have the types that their id expects, or the casts
 * throw.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.DisposableEffectResult
import tv.medellin.mdetv.player.PlayerHolder
import tv.medellin.mdetv.ui.InfoBarListener

class RootDisposableEffectWithLocal<C, D>(
    @JvmField
    val classId: Int,
    @JvmField
    val outer: C & Any,
    @JvmField
    val local: D,
) : DisposableEffectResult {
    override fun dispose() {
        when (classId) {
            0 -> {
                (outer as MainActivity).player.exo.removeListener((local as PlayerEventListener))
            }
            8 -> {
                if ((outer as MainActivity).app.gate is Gate.None) {
                    (local as () -> Unit).invoke()
                }
            }
            else -> {
                (outer as PlayerHolder).exo.removeListener((local as InfoBarListener))
            }
        }
    }
}
