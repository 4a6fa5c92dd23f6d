/*
 * Cleanup result for a Compose disposable effect that picks its work by classId. For any id other
 * than 0, outer is treated as a list of tile players: each non-null tile's player is released,
 * then the list is cleared.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import tv.medellin.mdetv.ui.TilePlayer

class RootDisposableEffect<C>(
    @JvmField
    val classId: Int,
    @JvmField
    val outer: C & Any,
) : DisposableEffectResult {
    override fun dispose() {
        when (classId) {
            0 -> {
                (outer as MainActivity).app
            }
            else -> {
                val list = outer as SnapshotStateList<TilePlayer?>
                var i = 0
                val size = list.size
                while (i < size) {
                    list[i]?.exo?.release()
                    i++
                }
                // The list is cleared after the loop, so its entries are removed only once every
                // player has been released.
                list.clear()
            }
        }
    }
}
