package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileFilter
import kotlinx.coroutines.delay
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.RecordingStorage

@Composable
fun RecordingsScreen(
    app: MdetvApp, onPlay: (String) -> Unit, onDone: () -> Unit,
    asPanel: Boolean = false,
    /** Channel playing live in the panel, if any. */
    liveChannel: Channel?,
    /** Name of the loaded recording when no channel plays. */
    seriesName: String?,
    onOpenChannel: (Channel) -> Unit = {},
    exitToLive: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Recordings live on USB; the target is resolved again when the USB connection changes.
    val target = remember(app.usbConnected) { RecordingStorage.resolve(app) }
    var tick by remember { mutableIntStateOf(0) }
    // Periodic refresh of the lists below.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition; each increment rekeys the remembered lists
        // below.
        while (true) { delay(4000); tick++ }
    }
    val recordingsEpoch = app.recordingsEpoch
    // Re-listed, newest first, on each tick or epoch change; no dir, a non-directory or a null
    // listFiles result gives an empty list.
    val allFiles = remember(target?.dir?.path, tick, recordingsEpoch) {
        val d = target?.dir
        if (d == null || !d.isDirectory) emptyList<File>()
        else (d.listFiles(FileFilter { it.isFile })
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList<File>())
    }
    val space = remember(tick, app.usbFreeMb) { RecordingStorage.space(target?.dir) }
    var choice by remember { mutableStateOf<Triple<String, String, List<String>>?>(null) }
    var captionForPath by remember { mutableStateOf<File?>(null) }
    var showCaption by remember { mutableStateOf(false) }
    val firstBtn = remember { androidx.compose.ui.focus.FocusRequester() }
    val upcoming = remember(tick, app.recordingsEpoch) {
        app.recordingJobs.upcoming(System.currentTimeMillis())
    }
    // Jobs that are still recording; their files stay out of the finished list.
    val activeRecordings = remember(tick, app.recordingsEpoch) {
        val now = System.currentTimeMillis()
        // A job past its stop time counts as finished even if its status still reads "recording",
        // so its file shows in the finished list again.
        app.recordingJobs.list().filter { it.status == "recording" && it.stopMs > now }
    }
    // Each active file is stored both as given and in canonical form, so a listed file matches
    // whichever path form it has; if canonicalPath throws, only the raw path is kept.
    val recPaths = remember(activeRecordings) {
        activeRecordings.mapNotNull { it.filePath.takeIf { p -> p.isNotBlank() } }
            .flatMap { p ->
                val canon = try { File(p).canonicalPath } catch (_: Exception) { p }
                listOf(p, canon)
            }.toSet()
    }
    /** Files of recordings still being written are left out of the list. */
    val finishedFiles = remember(allFiles, recPaths) {
        allFiles.filter { f ->
            val abs = f.absolutePath
            // Either path form matching hides the file; if canonicalPath throws, the absolute path
            // stands in.
            val canon = try { f.canonicalPath } catch (_: Exception) { abs }
            abs !in recPaths && canon !in recPaths
        }
    }

    // A missing setting or any value other than "true" counts as false.
    val hm12 = app.settings.raw("normal_clock") == "true"
    val prog = liveChannel?.let { app.epg.nowNext(it).first }
    val panelTitle = liveChannel?.name ?: seriesName ?: "Recordings"
    // Programme times appear only when the live channel has a current programme; "Saved" only for
    // a loaded recording with no live channel.
    val panelSubtitle = prog?.let { "${Fmt.hm(it.start, hm12)} – ${Fmt.hm(it.stop, hm12)}" }
        ?: if (seriesName != null && liveChannel == null) "Saved" else ""
    val panelBadge = prog?.title ?: when {
        liveChannel != null -> "Live TV"
        seriesName != null -> "Recording"
        else -> "Last live plays here. Play a recording to watch it in this window."
    }
    Box(
        if (asPanel) Modifier.fillMaxWidth()
        else Modifier.fillMaxSize().background(C.current.bg, RectangleShape),
    ) {
        RecordingsContent(
            asPanel, app, target, space, firstBtn, allFiles, ctx,
            upcoming, activeRecordings, finishedFiles, onPlay,
            showCaption = showCaption, onShowCaption = { showCaption = it },
            captionForPath = captionForPath, onCaptionForPath = { captionForPath = it },
            onOpenChannel = onOpenChannel, liveChannel = liveChannel, seriesName = seriesName,
            exitToLive = exitToLive,
            seriesTitle = panelTitle, liveSubtitle = panelSubtitle,
            badge = panelBadge,
            tick = tick, onChoice = { choice = it }, hostsNormal = hm12,
        )
        // Drawn after the content so it sits on top; dismissing it clears the choice.
        choice?.let { (v, a, s) ->
            Choice(v, a, s) { choice = null }
        }
    }
}
