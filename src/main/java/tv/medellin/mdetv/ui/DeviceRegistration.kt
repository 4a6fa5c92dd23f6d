/*
 * Enrolls the entered code, adopts the control's resulting device id as the panel's, then polls.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.MdetvApp

suspend fun registerDevice(
    app: MdetvApp,
    code: MutableState<String>,
) = run {
    app.control.enroll(code.value)
    app.adoptPanelDeviceId(app.control.deviceId)
    app.control.poll()
}
