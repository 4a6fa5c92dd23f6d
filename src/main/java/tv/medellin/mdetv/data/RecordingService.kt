/*
 * Receives a serialized job and records it on a thread of its own. It first resolves the USB
 * target and marks the job recording with its file path. It then reconnects in a loop until the
 * stop time plus the late margin passes, or until the job's stored status stops being recording.
 * At the end it marks the job completed only if nothing else changed its status.
 */
package tv.medellin.mdetv.data

import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Writes a job's stream to the recordings folder on the USB drive until its stop time (plus the
 * mdetv_rec_end_late minutes): HLS through [HlsTsRecorder], anything else copied as it arrives.
 */
class RecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or undecodable job ends this start without recording anything.
        val job = intent?.getStringExtra("job")?.let { runCatching { Json.decodeFromString(RecordingJob.serializer(), it) }.getOrNull() }
            ?: return START_NOT_STICKY
        // Recording blocks for hours, so it runs off the main thread, one thread per start.
        Thread({ record(job) }, "record-${job.id}").start()
        return START_NOT_STICKY
    }

    private fun record(job: RecordingJob) {
        val jobs = RecordingJobs(this)
        val target = RecordingStorage.resolve(this as ContextWrapper)
        if (target == null) {
            Log.w("MDETV", "record ${job.id}: no USB storage")
            // Falls back to the intent's copy when the job file no longer holds this job.
            jobs.update(job.id) { (it ?: job).copy(status = "stopped") }
            return
        }
        // Any character other than a letter, digit, space, underscore, dot or hyphen becomes "_":
        // "News: 9/10" becomes "News_ 9_10". The start time in the name keeps repeats of a title
        // apart.
        val safe = job.title.replace(Regex("[^\\p{L}\\p{N} _.-]"), "_").trim().ifEmpty { "recording" }
        val out = File(target.dir, "${safe}_${job.startMs}.ts")
        jobs.update(job.id) { (it ?: job).copy(status = "recording", filePath = out.absolutePath) }
        // Minutes to milliseconds: 5 gives 300,000.
        val late = Settings(this).int("mdetv_rec_end_late") * 60_000L
        val until = job.stopMs + late
        // Re-reads the job file on every call, so RecordingJobs.stop from elsewhere ends the loop
        // at the next check.
        val keepGoing = { System.currentTimeMillis() < until && jobs.list().firstOrNull { it.id == job.id }?.status == "recording" }
        val http = OkHttpClient()
        while (keepGoing()) {
            try {
                if (job.url.contains(".m3u8")) HlsTsRecorder(this).record(http, job.url, job.userAgent, out, keepGoing)
                else copy(http, job, out, keepGoing)
            } catch (e: Exception) {
                Log.w("MDETV", "record ${job.id}: ${e.message}")
            }
            // After a failure or a dropped stream, waits retryMs (1600 by default) before
            // reconnecting.
            if (keepGoing()) Thread.sleep(job.retryMs.toLong())
        }
        // A job already stopped keeps its status, and a removed job stays removed.
        jobs.update(job.id) { cur -> cur?.takeIf { it.status == "recording" }?.copy(status = "completed") ?: cur }
        Log.i("MDETV", "record ${job.id} done bytes=${out.length()}")
    }

    private fun copy(http: OkHttpClient, job: RecordingJob, out: File, keepGoing: () -> Boolean) {
        val req = Request.Builder().url(job.url).apply { job.userAgent?.let { header("User-Agent", it) } }.build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            val input = resp.body!!.byteStream()
            // Opens in append mode, so each reconnect adds to the same file instead of overwriting
            // it.
            java.io.FileOutputStream(out, true).use { o ->
                val buf = ByteArray(64 * 1024)
                while (keepGoing()) {
                    val n = input.read(buf)
                    // The end of the stream returns to record's loop, which reconnects while time
                    // remains.
                    if (n < 0) break
                    o.write(buf, 0, n)
                }
            }
        }
    }
}
