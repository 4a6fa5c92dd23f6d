/*
 * Asks the updater to check the control server for a release.
 */
package tv.medellin.mdetv

internal suspend fun mainActivityRootUpdateCheck(activity: MainActivity) {
    activity.app.updater.check(activity.app.control.server)
}
