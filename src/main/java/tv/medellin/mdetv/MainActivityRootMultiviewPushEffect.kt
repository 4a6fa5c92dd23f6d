/*
 * Opens the multiview screen when a pushed layout is pending. It copies the pending panes, kiosk
 * flag and audio index into UI state, consuming the pending panes.
 */
package tv.medellin.mdetv

import android.util.Log

class MainActivityRootMultiviewPushEffect(
    private val a: MainActivity,
    private val assignedMv: androidx.compose.runtime.MutableState<List<tv.medellin.mdetv.data.Channel?>?>,
    private val mvKiosk: androidx.compose.runtime.MutableState<Boolean>,
    private val mvAudio: androidx.compose.runtime.MutableIntState,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
) {
    operator fun invoke() {
        // A zero timestamp means no push is pending.
        if (a.app.pendingMultiviewAt == 0L) return
        // Apply a pushed multiview layout; without one, fall back to the kiosk panes
        // when kiosk mode is active.
        assignedMv.value = a.app.pendingMultiview
            ?: if (a.app.kioskActive) a.app.kioskPanes else emptyList()
        mvKiosk.value = a.app.pendingMultiviewKiosk
        // The audio value is copied as given, with no range check against the pane count.
        mvAudio.intValue = a.app.pendingMultiviewAudio
        // Only the pane list is cleared, and pendingMultiviewAt keeps its value.
        a.app.pendingMultiview = null
        Log.i("MDETV", "multiview open from push panes=${assignedMv.value?.size} kiosk=${mvKiosk.value} audio=${mvAudio.intValue}")
        screen.value = Screen.Multiview
    }
}
