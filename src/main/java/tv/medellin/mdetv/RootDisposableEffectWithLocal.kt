package tv.medellin.mdetv

import android.content.Context
import android.view.View
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.`AndroidCompositionLocals_androidKt$obtainImageVectorCache$callbacks$1$1`
import androidx.compose.ui.platform.`AndroidCompositionLocals_androidKt$obtainResourceIdCache$callbacks$1$1`
import androidx.core.view.ViewCompat
import tv.medellin.mdetv.player.PlayerHolder
import tv.medellin.mdetv.ui.InfoBarListener

/**
 * local is the object to detach from outer, and classId fixes the types both are cast to.
 */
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
                (outer as MainActivity).player.exo.removeListener((local as RootPlayerListener))
            }
            1 -> {
                (outer as InfiniteTransition)._animations.remove(local as InfiniteTransition.TransitionAnimationState<*, *>)
            }
            2 -> {
                (outer as Transition<*>)._animations.remove(local as Transition.TransitionAnimationState<*, *>)
            }
            3 -> {
                (outer as WindowInsetsHolder).tryRemoveWindowInsetsListener(local as View)
            }
            // Records local as a key composed before.
            4 -> {
                (outer as LazySaveableStateHolder).previouslyComposedKeys.plusAssign(local as Any)
            }
            5 -> {
                // A Cancel is only sent while a press is pending, so a press that never got a
                // release is closed. A null source skips the emit, but the state is still cleared.
                val pressInteractions = outer as MutableState<PressInteraction.Press?>
                if (pressInteractions.value != null) {
                    val cancel = PressInteraction.Cancel()
                    (local as MutableInteractionSourceImpl?)?.tryEmit(cancel)
                    pressInteractions.value = null
                }
            }
            6 -> {
                (outer as Context).applicationContext.unregisterComponentCallbacks(local as `AndroidCompositionLocals_androidKt$obtainImageVectorCache$callbacks$1$1`)
            }
            7 -> {
                (outer as Context).applicationContext.unregisterComponentCallbacks(local as `AndroidCompositionLocals_androidKt$obtainResourceIdCache$callbacks$1$1`)
            }
            8 -> {
                // local runs only when the gate is Gate.None. Otherwise disposal does nothing.
                if ((outer as MainActivity).app.gate is Gate.None) {
                    (local as Function0<Unit>).invoke()
                }
            }
            else -> {
                (outer as PlayerHolder).exo.removeListener((local as InfoBarListener))
            }
        }
    }

    /**
     * accessCount counts users of the holder. With two users, the first dispose leaves 1 and the
     * second reaches 0, and only then are the listeners removed.
     */
    private fun WindowInsetsHolder.tryRemoveWindowInsetsListener(insetListenerView: View) {
        // Detach the insets listeners once the last user of the holder is gone.
        if (--accessCount == 0) {
            ViewCompat.Api21Impl.setOnApplyWindowInsetsListener(
                insetListenerView,
                null,
            )
            ViewCompat.setWindowInsetsAnimationCallback(insetListenerView, null)
            insetListenerView.removeOnAttachStateChangeListener(insetsListener)
        }
    }
}
