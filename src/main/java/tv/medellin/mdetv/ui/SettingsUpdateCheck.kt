/*
 * Offers an update if found, otherwise toasts that the app is current.
 */
package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp

private suspend fun settingsUpdateCheck(app: MdetvApp) {
    if (!app.updater.checkAndOffer(app.control.server)) app.setToast("You're on the latest version")
}
