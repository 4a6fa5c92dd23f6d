package tv.medellin.mdetv

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.nio.file.Files
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ProviderServer
import stubs.tv.TvRemote
import stubs.tv.UsbPort
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.data.RecordingJob
import tv.medellin.mdetv.data.RecordingJobs
import tv.medellin.mdetv.data.RecordingService
import tv.medellin.mdetv.data.RecordingStorage
import tv.medellin.mdetv.data.Settings

/** The panel lets the device record; gives back its original state. */
private fun recordingAllowed() = panelState { JsonObject(it + ("settings" to JsonObject(mapOf("hide_recording" to JsonPrimitive("false"))))) }

/** OK on the focused row, then the option [downs] below the first of the choice it opens. */
private fun TvRemote.choose(downs: Int) {
    pass(300); key("OK"); pass(300)
    repeat(downs) { key("DPAD_DOWN") }
    key("OK")
}

/** A fresh folder under the test output, to plug in as a USB drive. */
private fun drive(name: String) = File((RuntimeEnvironment.getApplication() as TestApp).out, name).apply { deleteRecursively(); mkdirs() }

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class, shadows = [UsbPort::class])
class RecordingsTest {
    @Test
    fun recordNowFillsAFileOnTheDriveThatRecordingsListsPlaysAndDeletes() {
        val original = recordingAllowed()
        try {
            val tv = TvRemote()
            val a = tv.box.get()
            val app = a.app
            val exo = a.player.exo
            tv.activate(app)
            // A drive that can't hold the recordings folder: the prompt offers the system's formatting.
            val raw = drive("usb-raw")
            File(raw, "MDETV").writeText("")
            File(raw, "Android/data/tv.medellin.mdetv/files").mkdirs()
            File(raw, "Android/data/tv.medellin.mdetv/files/recordings").writeText("")
            tv.system.usb(raw)
            assertTrue(tv.passUntil { app.usbNeedsFormat && "USB drive" in tv.texts() })
            assertEquals("usb-raw", app.usbFormatId)
            tv.pass(300); tv.key("DPAD_DOWN"); tv.key("OK")
            assertEquals("com.amazon.tv.settings.usb.action.FORMAT_IN_PROGRESS", shadowOf(app).nextStartedActivity.action)
            tv.system.usb(null)
            val usb = drive("usb")
            tv.system.usb(usb)
            assertTrue(tv.passUntil { app.usbConnected && !app.usbNeedsFormat })
            assertEquals(File(usb, "MDETV/recordings").path, app.recordingsPath)
            assertEquals(16L * 1024, app.usbTotalMb)
            // The info line's Record: the REC mark, and a file in the drive's folder that grows with the stream.
            assertTrue(tv.passUntil { "Record" !in tv.texts() })
            tv.key("OK"); tv.pass(500); tv.key("DPAD_RIGHT"); tv.key("OK")
            assertTrue(tv.passUntil { " ● REC " in tv.texts() && "Stop recording" in tv.texts() })
            val job = app.recordingJobs.list().single()
            assertTrue(tv.passUntil { app.recordingJobs.list().single().status == "recording" })
            val file = File(app.recordingJobs.list().single().filePath!!)
            assertEquals(File(usb, "MDETV/recordings"), file.parentFile)
            // Recordings lists it as recording now; watching it from the start plays the file while it grows.
            tv.rail(4)
            assertTrue(tv.passUntil { "RECORDING NOW" in tv.texts() })
            tv.choose(0)
            assertTrue(tv.passUntil { exo.isPlaying })
            assertTrue(a.player.growingFile())
            val size = file.length()
            tv.pass(6000)
            assertTrue(file.length() > size)
            // Back in Recordings, Stop recording makes it a saved file, which plays and is deleted.
            tv.key("BACK")
            assertTrue(tv.passUntil { "RECORDING NOW" in tv.texts() })
            tv.choose(1)
            assertTrue(tv.passUntil { app.recordingJobs.list().single().status == "stopped" && file.nameWithoutExtension in tv.texts() })
            tv.choose(0)
            assertTrue(tv.passUntil { exo.isPlaying })
            assertFalse(a.player.growingFile())
            File(file.parentFile, "notes.txt").writeText("not a recording")
            tv.pass(6000)
            // Back in Recordings the saved row has focus again (its caption shows where the file is); Delete removes it.
            // A file that is no recording is not listed.
            tv.key("BACK")
            assertTrue(tv.passUntil { file.absolutePath in tv.texts() })
            assertFalse(tv.texts().any { "notes" in it })
            tv.choose(1)
            assertTrue(tv.passUntil { !file.exists() })
            // The drive pulled out, Recordings closes.
            tv.system.usb(null)
            assertTrue(tv.passUntil { !app.usbConnected && "Recordings" !in tv.texts() })
            assertEquals(job.id, app.recordingJobs.list().single().id)
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun aScheduledRecordingAndAReminderStartAtTheirTimeAfterARestartToo() {
        val original = recordingAllowed()
        try {
            val tv = TvRemote()
            val a = tv.box.get()
            val app = a.app
            tv.activate(app)
            tv.system.usb(drive("usb-later"))
            assertTrue(tv.passUntil { app.usbConnected && "Record" !in tv.texts() })
            // From the guide's programme choices: record and remind; the guide marks it.
            val ch = app.liveChannels().first { it.name == "Noticias Medellín" }
            val start = System.currentTimeMillis() + 15_000
            val p = Programme(ch.id, start, start + 60_000, "Medellín Hoy", null)
            a.recordLater(ch, p)
            a.remind(ch, p)
            a.remind(ch, p.copy(start = start + 3_600_000, title = "Reportaje Paisa"))
            assertTrue(tv.passUntil { app.recordingJobs.upcoming(System.currentTimeMillis()).size == 1 })
            assertEquals(setOf("${ch.id}|$start"), app.recordingJobs.scheduledKeys())
            // The Reminders screen lists both; OK cancels one.
            tv.rail(5)
            assertTrue(tv.passUntil { "Medellín Hoy" in tv.texts() && "Reportaje Paisa" in tv.texts() })
            assertTrue(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(start)) in tv.texts())
            tv.pass(500)
            tv.key("DPAD_DOWN"); tv.key("OK")
            assertTrue(tv.passUntil { "Reportaje Paisa" !in tv.texts() })
            assertFalse("Reportaje Paisa" in File(app.filesDir, "reminders.json").readText())
            tv.key("BACK")
            // A restart drops the alarms; BOOT_COMPLETED sets them again, and at the start the recorder runs.
            tv.system.boot()
            assertTrue(tv.passUntil(20_000) { app.recordingJobs.list().single().status == "recording" })
            assertTrue(tv.passUntil { File(app.recordingJobs.list().single().filePath!!).length() > 0 })
            // The reminder pops up; Watch tunes its channel.
            assertTrue(tv.passUntil { "Starting now on Noticias Medellín" in tv.texts() })
            tv.pass(300); tv.key("OK")
            assertTrue(tv.passUntil { app.settings.raw("mdetv_last_channel") == ch.id })
            assertTrue(app.reminders.items.isEmpty())
            app.recordingJobs.stop(app.recordingJobs.list().single().id)
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun aReminderOverFullScreenOrTheGuideTakesTheKeys() {
        val tv = TvRemote()
        val a = tv.box.get()
        tv.activate(a.app)
        val ch = a.app.liveChannels().first { it.id == a.app.settings.raw("mdetv_last_channel") }
        a.remind(ch, Programme(ch.id, System.currentTimeMillis() - 1000, System.currentTimeMillis() + 60_000, "Medellín Hoy", null))
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" in tv.texts() })
        // Down moves to Dismiss, with no zap under the reminder; OK there closes it.
        tv.pass(500)
        tv.key("DPAD_DOWN")
        assertEquals(ch.id, a.app.settings.raw("mdetv_last_channel"))
        tv.key("OK")
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" !in tv.texts() })
        // Once it is closed, Down zaps again.
        tv.pass(500)
        tv.key("DPAD_DOWN")
        val zapped = a.app.settings.raw("mdetv_last_channel")
        assertNotEquals(ch.id, zapped)
        // Over the guide, Down and OK reach Dismiss too, and the guide's cursor plays nothing.
        tv.key("MENU"); tv.pass(500)
        a.remind(ch, Programme(ch.id, System.currentTimeMillis() - 1000, System.currentTimeMillis() + 60_000, "Medellín Hoy", null))
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" in tv.texts() })
        tv.pass(500)
        tv.key("DPAD_DOWN"); tv.key("OK")
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" !in tv.texts() })
        assertEquals(zapped, a.app.settings.raw("mdetv_last_channel"))
    }

    @Test
    fun aReminderOverTheExitPromptTakesTheKeysAndGivesThemBack() {
        val tv = TvRemote()
        val a = tv.box.get()
        tv.activate(a.app)
        tv.pass(6000) // the info line hides; Back on full screen then asks to exit
        tv.key("BACK")
        assertTrue(tv.passUntil { "Exit MDE Player?" in tv.texts() })
        val ch = a.app.liveChannels().first()
        a.remind(ch, Programme(ch.id, System.currentTimeMillis() - 1000, System.currentTimeMillis() + 60_000, "Medellín Hoy", null))
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" in tv.texts() })
        // Dismiss, the reminder's second row, closes it; the exit prompt is back with the keys, and Stay closes it.
        tv.pass(500)
        tv.key("DPAD_DOWN"); tv.key("OK")
        assertTrue(tv.passUntil { "Starting now on ${ch.name}" !in tv.texts() })
        assertTrue("Exit MDE Player?" in tv.texts())
        tv.pass(2000)
        tv.key("DPAD_DOWN"); tv.key("OK")
        assertTrue(tv.passUntil { "Exit MDE Player?" !in tv.texts() })
        assertFalse(a.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class, shadows = [UsbPort::class])
class RecordingRulesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private fun job(id: String, status: String, start: Long, stop: Long, url: String = "http://127.0.0.1:9/$id.ts") =
        RecordingJob(id, "p", "c", id, url, null, null, start, stop, status = status)

    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(100) }
        assertTrue(done())
    }

    @Test
    fun bootStartsTheDueScheduledJobsLatestFirstAndSetsAlarmsForTheComingOnes() {
        val now = System.currentTimeMillis()
        val jobs = listOf(
            job("early", "scheduled", now - 60_000, now + 60_000), job("late", "scheduled", now - 1000, now + 60_000),
            job("over", "scheduled", now - 120_000, now - 60_000), job("busy", "recording", now - 1000, now + 60_000),
            job("next", "scheduled", now + 60_000, now + 120_000), job("dropped", "stopped", now + 60_000, now + 120_000),
        )
        File(ctx.filesDir, "recording-jobs.json").writeText(Json.encodeToString(ListSerializer(RecordingJob.serializer()), jobs))
        BootReceiver().onReceive(ctx, Intent("android.intent.action.SCREEN_ON"))
        assertNull(shadowOf(ctx).nextStartedService)
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = generateSequence { shadowOf(ctx).nextStartedService }
            .map { Json.decodeFromString(RecordingJob.serializer(), it.getStringExtra("job")!!).id }.toList()
        assertEquals(listOf("late", "early"), started)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(listOf("next" to now + 60_000), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") to it.triggerAtTime })
    }

    @Test
    fun recordingsGoToTheDrivesPublicFolderElseToItsAppFolderWhereverAProbeCanWrite() {
        UsbPort.drive = null
        assertNull(RecordingStorage.resolve(ctx))
        val usb = Files.createTempDirectory("usb").toFile()
        UsbPort.drive = usb
        assertEquals(RecordingStorage.Target(File(usb, "MDETV/recordings"), true), RecordingStorage.resolve(ctx))
        assertEquals(emptyList<String>(), File(usb, "MDETV/recordings").list()!!.toList())
        File(usb, "MDETV").deleteRecursively()
        File(usb, "MDETV").writeText("")
        assertFalse(RecordingStorage.probe(File(usb, "MDETV/recordings")))
        assertEquals(RecordingStorage.Target(File(usb, "Android/data/tv.medellin.mdetv/files/recordings"), false), RecordingStorage.resolve(ctx))
        UsbPort.drive = null
    }

    @Test
    fun theRecorderMarksItsJobRecordingThenStoppedOrCompletedAtItsStopTime() {
        val server = ProviderServer(File("stubs/server/data"))
        val base = server.start()
        try {
            Settings(ctx).setRaw("mdetv_rec_end_late", "0")
            UsbPort.drive = null
            val jobs = RecordingJobs(ctx)
            fun run(job: RecordingJob) {
                jobs.update(job.id) { job }
                Robolectric.buildService(RecordingService::class.java, Intent().putExtra("job", Json.encodeToString(RecordingJob.serializer(), job)))
                    .create().startCommand(0, 1)
            }
            fun of(id: String) = jobs.list().first { it.id == id }
            val now = System.currentTimeMillis()
            // Without a drive there is nowhere to record.
            run(job("nowhere", "scheduled", now, now + 60_000, "$base/live/demo/demo123/101.ts"))
            waitFor { of("nowhere").status == "stopped" }
            UsbPort.drive = Files.createTempDirectory("usb").toFile()
            // A .ts stream is copied as it arrives until the job is stopped.
            run(job("ts", "scheduled", now, now + 60_000, "$base/live/demo/demo123/101.ts"))
            waitFor { of("ts").status == "recording" && File(of("ts").filePath!!).length() > 0 }
            jobs.stop("ts")
            // An HLS stream gets its segments appended until the stop time; then the job is completed.
            run(job("hls", "scheduled", now, now + 3000, "$base/hls/102/master.m3u8"))
            waitFor { of("hls").status == "completed" }
            val hls = File(of("hls").filePath!!)
            assertTrue(hls.length() >= 6 * 3760 && hls.length() % 3760 == 0L)
            val ts = File(of("ts").filePath!!).length()
            Thread.sleep(500)
            assertEquals("stopped", of("ts").status)
            assertEquals(ts, File(of("ts").filePath!!).length())
            UsbPort.drive = null
        } finally {
            server.stop()
        }
    }
}
