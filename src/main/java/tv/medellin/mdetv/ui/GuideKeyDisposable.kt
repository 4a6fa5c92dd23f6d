package tv.medellin.mdetv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Disposable clearing the installed grid key listener by handing null to onGuideKey. */
internal class GuideKeyDisposable(
    private val onGuideKey: (((android.view.KeyEvent) -> Boolean)?) -> Unit,
) : DisposableEffectResult { override fun dispose() { onGuideKey(null) } }
