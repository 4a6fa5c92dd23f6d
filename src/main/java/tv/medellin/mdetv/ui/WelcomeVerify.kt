package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.MdetvApp

/**
 * Confirms the entered activation code, polls the control server for the
 * managed state and marks the app active. On failure the error is shown
 * and the busy flag is cleared.
 */
suspend fun verifyWelcomeCode(
    app: MdetvApp,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { enrollCode(app, code) }
        // Fetch the managed state before marking the app active.
        val managed = withContext(Dispatchers.IO) { app.control.poll() }
        // Reached only after both calls succeed, so any failure leaves the activation state
        // unchanged.
        app.activation = MdetvApp.Activation.ACTIVE
        // A null poll result still leaves the app active; only the managed state is skipped.
        managed?.let { app.applyManaged(it, false) }
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't verify the code"
        // Busy is cleared only here; success leaves it set.
        busy.value = false
    }
}
