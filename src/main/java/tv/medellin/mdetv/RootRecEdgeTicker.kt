package tv.medellin.mdetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Ticks once a second while a recording ("rec:" key) is playing. */
suspend fun rootRecEdgeTicker(vodKey: MutableState<String?>, tick: MutableIntState) {
    // Checked once a second; a null or non-"rec:" key ends the loop.
    while (vodKey.value?.startsWith("rec:") == true) {
        delay(1_000)
        tick.intValue = tick.intValue + 1
    }
}
