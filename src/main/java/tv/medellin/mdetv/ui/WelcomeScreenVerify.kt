/*
 * Enrolls with the typed code, then passes control's device id to adoptPanelDeviceId.
 */
package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp

suspend fun enrollCode(
	app: MdetvApp,
	codeState: androidx.compose.runtime.MutableState<String>,
) {
	app.control.enroll(codeState.value)
	app.adoptPanelDeviceId(app.control.deviceId)
}
