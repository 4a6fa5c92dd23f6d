/*
 * Reads stored recording jobs at boot, passes them sorted to rescheduleAll, and starts the service
 * for scheduled jobs whose start-to-stop window covers the current time; if the startup_boot
 * setting is "true" it also launches MainActivity.
 */
package tv.medellin.mdetv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.io.File

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import tv.medellin.mdetv.data.RecordingJob
import tv.medellin.mdetv.data.Settings
import tv.medellin.mdetv.data.rescheduleAll
import tv.medellin.mdetv.data.startService

/** Re-schedules stored recording jobs after boot */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only boot and quick-boot power-on broadcasts are handled; any other action returns at
        // once.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != "android.intent.action.QUICKBOOT_POWERON") return
        
        // Read jobs from storage
        val jobFile = File(context.filesDir, "recording-jobs.json")
        val json = Json { ignoreUnknownKeys = true }
        val lock = Any()
        // A missing file or any decode failure yields an empty list, so nothing is rescheduled or
        // started.
        val jobs = if (!jobFile.exists()) mutableListOf()
        else try {
            json.decodeFromString(ListSerializer(RecordingJob.serializer()), jobFile.readText()).toMutableList()
        } catch (e: Exception) {
            mutableListOf<RecordingJob>()
        }
        
        // Reschedule all jobs
        val now = System.currentTimeMillis()
        // Order is recording, scheduled, completed, stopped, then other statuses; within a status
        // the later startMs comes first.
        rescheduleAll(context, synchronized(lock) { jobs.sortedWith(compareBy({
            when (it.status) { "recording"->0; "scheduled"->1; "completed"->2; "stopped"->3; else->4 }}, { -it.startMs }))})
        
        // Start services for any currently-active recordings
        synchronized(lock) { jobs.sortedWith(compareBy({
            // For example, a scheduled job with startMs before now and stopMs after now passes the
            // filter below and gets a service.
            when (it.status) { "recording"->0; "scheduled"->1; "completed"->2; "stopped"->3; else->4 }}, { -it.startMs }))
        }
            .filter { it.status == "scheduled" && it.startMs <= now && it.stopMs > now }
            .forEach { startService(context, it) }
        
        // Bring app to foreground at boot if startup_boot is enabled
        val settings = Settings(context)
        if (settings.raw("startup_boot") == "true") {
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because the activity is started from a receiver's context,
                // not from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(launchIntent)
        }
    }
}
