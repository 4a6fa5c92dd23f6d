/*
 * Registers the device off the main thread, applies any returned managed state, then shows a toast
 * and calls onDone; any exception becomes the error message.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.control.ManagedState

suspend fun registerDevice(
    app: MdetvApp,
    onDone: () -> Unit,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val managed: ManagedState? = withContext(Dispatchers.IO) { registerDevice(app, code) }
        if (managed != null) {
            app.applyManaged(managed, false)
        }
        app.toast = "Device connected"
        onDone()
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't register"
        // Only the failure path clears busy; success leaves it set.
        busy.value = false
    }
}
