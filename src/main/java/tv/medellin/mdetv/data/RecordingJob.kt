package tv.medellin.mdetv.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tv.medellin.mdetv.MdetvApp

/** One recording: what to record, where it is written, when, and how far it got. */
@Serializable
data class RecordingJob(
    val id: String,
    val playlist: String,
    val channelId: String?,
    val title: String,
    val url: String,
    val userAgent: String?,
    val filePath: String?,
    val startMs: Long,
    val stopMs: Long,
    /** Wait before reconnecting after the stream breaks. */
    val retryMs: Int = 1600,
    /** scheduled, recording, completed or stopped. */
    val status: String = "scheduled",
)

/** The jobs kept in filesDir/recording-jobs.json, shared by the app, the alarms and the recorder. */
class RecordingJobs(private val context: Context) {
    private val file = File(context.filesDir, "recording-jobs.json")

    fun list(): List<RecordingJob> = synchronized(lock) { read(file) }

    fun upcoming(now: Long): List<RecordingJob> = list().filter { it.status == "scheduled" && it.startMs > now }.sortedBy { it.startMs }

    /** "channelId|start" of every job still to record or recording, as the guide marks programmes. */
    fun scheduledKeys(): Set<String> =
        list().filter { it.status == "scheduled" || it.status == "recording" }.map { "${it.channelId}|${it.startMs}" }.toSet()

    /** Adds a job: one that is due starts now, a later one gets its alarm. */
    fun add(job: RecordingJob) {
        update(job.id) { job }
        if (job.startMs <= System.currentTimeMillis()) startService(context, job) else rescheduleAll(context, list())
    }

    fun stop(id: String) = update(id) { it?.copy(status = "stopped") }

    /** Replaces (or with null removes) the job [id] and bumps the app's recordings epoch. */
    fun update(id: String, change: (RecordingJob?) -> RecordingJob?) {
        synchronized(lock) {
            val jobs = read(file).toMutableList()
            val i = jobs.indexOfFirst { it.id == id }
            val next = change(jobs.getOrNull(i))
            if (i >= 0) jobs.removeAt(i)
            if (next != null) jobs.add(if (i >= 0) i else jobs.size, next)
            file.writeText(json.encodeToString(ListSerializer(RecordingJob.serializer()), jobs))
        }
        (context.applicationContext as? MdetvApp)?.let { app -> app.scope.launch { app.recordingsEpoch++ } }
    }

    companion object {
        val lock = Any()
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun read(file: File): List<RecordingJob> = if (!file.exists()) emptyList() else
            runCatching { json.decodeFromString(ListSerializer(RecordingJob.serializer()), file.readText()) }.getOrDefault(emptyList())
    }
}

/** Sets an alarm at the start of every scheduled job still to come, so RecordAlarmReceiver starts it. */
fun rescheduleAll(context: Context, jobs: List<RecordingJob>) {
    val am = context.getSystemService(AlarmManager::class.java) ?: return
    val now = System.currentTimeMillis()
    for (job in jobs.filter { it.status == "scheduled" && it.startMs > now }) {
        val intent = Intent("tv.medellin.mdetv.RECORD_ALARM").setClass(context, RecordAlarmReceiver::class.java)
            .putExtra("id", job.id).putExtra("channel", job.channelId).putExtra("title", job.title)
            .putExtra("url", job.url).putExtra("ua", job.userAgent).putExtra("until", job.stopMs)
        val pi = PendingIntent.getBroadcast(context, job.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, job.startMs, pi)
    }
}

/** Starts the recorder service on [job]. */
fun startService(context: Context, job: RecordingJob) {
    context.startService(Intent(context, RecordingService::class.java).putExtra("job", Json.encodeToString(RecordingJob.serializer(), job)))
}
