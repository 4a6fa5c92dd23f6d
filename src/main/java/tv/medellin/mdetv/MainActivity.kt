package tv.medellin.mdetv

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.data.RecordingJob
import tv.medellin.mdetv.data.Reminder
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.WatchEntry
import tv.medellin.mdetv.player.PlayerHolder
import java.io.ByteArrayOutputStream

/** The one activity: the player and the Root screen. */
class MainActivity : ComponentActivity() {
    val app: MdetvApp get() = application as MdetvApp
    lateinit var player: PlayerHolder
    /** Set once the splash has been shown, so a recreated activity skips it. */
    var splashDone = false
    /** Times of the last primary and secondary mouse clicks (a TV mouse's back comes with them). */
    var tvMousePrimaryAt = 0L
    var tvMouseSecondaryAt = 0L
    /** The guide's key handler while the guide shows; it sees each key first. */
    var guideKey: ((KeyEvent) -> Boolean)? = null
    /** A new language builds the activity again; its startup effect reopens Settings (mdetv_reopen_settings). */
    private val localeSwitch: (String) -> Unit = { if (it == "locale") recreate() }

    val isTv: Boolean
        get() = getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        splashDone = savedInstanceState != null
        player = PlayerHolder(this, app.http, app.settings)
        app.settings.listeners += localeSwitch
        setContent { Root(this) }
    }

    /** What the window shows now, as a JPEG: the decor view drawn into a bitmap (null before it is laid out). */
    fun screenJpeg(): ByteArray? {
        val v = window.decorView
        if (v.width == 0 || v.height == 0) return null
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (guideKey?.invoke(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        if (ev.isFromSource(InputDevice.SOURCE_MOUSE) && ev.actionMasked == MotionEvent.ACTION_BUTTON_PRESS) {
            if (ev.actionButton == MotionEvent.BUTTON_SECONDARY) tvMouseSecondaryAt = System.currentTimeMillis()
            else tvMousePrimaryAt = System.currentTimeMillis()
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    override fun onDestroy() {
        app.settings.listeners -= localeSwitch
        player.exo.release()
        super.onDestroy()
    }

    /** Saves the playing VOD item's position to the library; near its end it counts as watched. */
    fun saveVod(vodKey: MutableState<String?>, vodTitle: MutableState<String?>, nextEpisodes: MutableState<Pair<Series, List<Episode>>?>) {
        val key = vodKey.value ?: return
        if (key.startsWith("rec:")) return
        val pos = player.exo.currentPosition.coerceAtLeast(0) / 1000.0
        val dur = player.exo.duration.takeIf { it > 0 }?.div(1000.0) ?: 0.0
        val library = app.library
        val entry = library.data.history.getOrPut(key) { WatchEntry(key) }
        val doneAt = app.settings.int("shared_pref_next_episode_percentage").takeIf { it in 1..100 } ?: 95
        entry.state = if (dur > 0 && pos * 100 >= dur * doneAt) "watched" else "watching"
        entry.positionSec = if (entry.state == "watched") 0.0 else pos
        entry.durationSec = dur
        entry.title = vodTitle.value ?: entry.title
        entry.lastWatched = System.currentTimeMillis()
        nextEpisodes.value?.first?.let { s -> library.data.history.getOrPut(s.key) { WatchEntry(s.key, title = s.name) }.lastWatched = entry.lastWatched }
        library.save()
    }

    /** Offers to format the USB drive so it can hold recordings. */
    fun formatUsbForRecording() = app.formatUsb(this)

    /** Records [ch] now until its programme ends (an hour without guide data). */
    fun recordNow(ch: Channel, playing: MutableState<Channel?>, recordingTitle: MutableState<String?>) {
        if (!app.usbConnected) { app.setToast("Connect a USB drive to record"); return }
        val now = System.currentTimeMillis()
        val prog = app.epg.nowNext(ch, now).first
        val title = prog?.title?.let { "${ch.name} - $it" } ?: ch.name
        val job = RecordingJob("rec-$now", ch.playlistId, ch.id, title, ch.streamUrl, ch.userAgent ?: app.current?.userAgent,
            null, now, prog?.stop ?: (now + 3_600_000))
        app.scope.launch(Dispatchers.IO) { app.recordingJobs.add(job) }
        if (playing.value?.id == ch.id) recordingTitle.value = title
        app.setToast("Recording $title")
    }

    /** Records a future programme of [ch] at its time. */
    fun recordLater(ch: Channel, p: Programme) {
        val job = RecordingJob("rec-${ch.id.hashCode()}-${p.start}", ch.playlistId, ch.id, "${ch.name} - ${p.title}", ch.streamUrl,
            ch.userAgent ?: app.current?.userAgent, null, p.start, p.stop)
        app.scope.launch(Dispatchers.IO) { app.recordingJobs.add(job) }
        app.setToast("Recording scheduled: ${p.title}")
    }

    /** A reminder that pops up when [p] starts on [ch]. */
    fun remind(ch: Channel, p: Programme) {
        app.reminders.add(Reminder("${ch.id}|${p.start}", ch.id, ch.name, p.title, p.start, p.stop))
        app.setToast("Reminder set: ${p.title}")
    }

    companion object {
        /** Leaves the recordings screen: a recording that plays stops and live resumes. */
        @Suppress("UNUSED_PARAMETER")
        fun leaveRecordings(
            lastBackAt: MutableState<Long>, vodKey: MutableState<String?>, vodTitle: MutableState<String?>,
            lastVodUrl: MutableState<String?>, playing: MutableState<Channel?>, showInfo: MutableState<Boolean>,
            lastLive: MutableState<Channel?>, sportsIdle: MutableState<Boolean>, nextEpisodes: MutableState<Pair<Series, List<Episode>>?>,
            vodReturn: MutableState<Screen?>, phoneFull: MutableState<Boolean>, guideOpenCats: MutableState<Boolean>,
            screen: MutableState<Screen>, previewRect: MutableState<Rect?>, errors: MutableIntState, errorEpoch: MutableIntState,
            guideFocusGen: MutableIntState, activity: MainActivity, isTv: Boolean,
        ) {
            if (vodKey.value?.startsWith("rec:") == true) {
                rootStopFilePlayback(activity, vodKey, vodTitle, lastVodUrl, playing, showInfo)
                rootResumeLastLiveInPlace(activity, isTv, lastLive, sportsIdle, vodKey, vodTitle, nextEpisodes, vodReturn, playing, errors, errorEpoch, phoneFull)
            }
            previewRect.value = null
            lastBackAt.value = System.currentTimeMillis()
            screen.value = tvHomeScreen(isTv)
        }
    }
}
