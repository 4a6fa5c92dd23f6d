/*
 * Turns a recording alarm broadcast into a RecordingJob passed to startService, taking the stream,
 * title and end time from the intent's extras.
 */
package tv.medellin.mdetv.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the scheduled recording broadcast and starts a [RecordingJob] for it. */
class RecordAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "tv.medellin.mdetv.RECORD_ALARM") return
        // A missing id or url abandons the alarm; a missing channel or title falls back to an
        // empty string.
        val id = intent.getStringExtra("id") ?: return
        val channelId = intent.getStringExtra("channel") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val url = intent.getStringExtra("url") ?: return
        val ua = intent.getStringExtra("ua")

        val now = System.currentTimeMillis()
        // Without an "until" extra the recording ends one hour after now.
        val until = intent.getLongExtra(
            "until", System.currentTimeMillis() + 3_600_000
        )
        startService(context, RecordingJob(
            id, "", channelId,
            title, url, ua,
            null, now,
            until,
            1600,
        ))
    }
}
