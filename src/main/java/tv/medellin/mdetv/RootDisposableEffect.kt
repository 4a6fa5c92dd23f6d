package tv.medellin.mdetv

import androidx.activity.compose.`BackHandlerKt$BackHandler$backCallback$1$1`
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.DisposableSaveableStateRegistry
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.ViewModelProvider
import tv.medellin.mdetv.ui.TilePlayer

/**
 * One result type serves many effects; classId chooses the cleanup and fixes what type outer is
 * cast to.
 */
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
            9 -> {
                (outer as PopupLayout).disposeComposition()
                // The composition is disposed first, then the popup is detached from its window.
                ViewModelProvider.set(outer, null)
                outer.windowManager.removeViewImmediate(outer)
            }
            2 -> {
                (outer as Transition<*>).`onTransitionEnd$animation_core_release`()
            }
            4 -> {
                (outer as LazyLayoutPrefetchState).prefetchHandleProvider = null
            }
            8 -> {
                (outer as DialogWrapper).dismiss()
                outer.dialogLayout.disposeComposition()
            }
            7 -> {
                (outer as DisposableSaveableStateRegistry).onDispose.invoke()
            }
            6 -> {
                (outer as TextFieldSelectionManager).`hideSelectionToolbar$foundation_release`()
            }
            1 -> {
                val callback = outer as `BackHandlerKt$BackHandler$backCallback$1$1`
                // Cancels every cancellable held by the back callback.
                for (cancellable in callback.cancellables) {
                    cancellable.cancel()
                }
            }
            3 -> {
                (outer as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            }
            5 -> {
                (outer as LazyLayoutPinnableItem).isDisposed = true
            }
            else -> {
                // Any classId not matched above must pass a list of TilePlayer.
                val list = outer as SnapshotStateList<TilePlayer?>
                var i = 0
                val size = list.size
                // Null slots are skipped, and each player is released before the list is emptied.
                while (i < size) {
                    list[i]?.exo?.release()
                    i++
                }
                list.clear()
            }
        }
    }
}
