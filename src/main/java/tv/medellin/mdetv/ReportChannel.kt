/*
 * Sends a channel_report that marks the given channel as not working, identified by its id and
 * name.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Channel

fun reportChannel(activity: MainActivity, ch: Channel) {
    activity.app.control.report(mapOf("type" to "channel_report", "channelId" to ch.id,
        "channelName" to ch.name, "issue" to "Not working"))
}
