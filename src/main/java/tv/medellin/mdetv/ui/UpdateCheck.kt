/*
 * Checks the control server for an update and shows an up-to-date toast when checkAndOffer returns
 * false.
 */
package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp

suspend fun checkForUpdate(app: MdetvApp) {
    if (!app.updater.checkAndOffer(app.control.server)) {
        app.setToast("You're on the latest version")
    }
}
