package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState

/** Apply a pending multiview audio pane selection from the app. */
internal fun syncMultiviewAudio(activity: MainActivity, mvAudio: MutableIntState) {
    val at = activity.app.pendingMultiviewAudioAt
    // Zero means no pending selection, so the audio pane is kept.
    if (at == 0L) return
    mvAudio.intValue = activity.app.pendingMultiviewAudio
}
