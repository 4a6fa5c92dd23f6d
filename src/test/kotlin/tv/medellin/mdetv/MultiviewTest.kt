/*
 * Shared remote helpers and multiview tests. `texts` collects the text of every semantics node on
 * screen. `activate` signs in and waits for live playback. `panelState` and `restorePanelState`
 * rewrite the stub panel's state file and put it back. The Robolectric tests open multiview from
 * the guide and from a kiosk push, and check that a playlist's connection limit refuses a pane.
 * The plain tests check `pickerBlocked` counting and the lenient preset file parsing.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import android.view.ViewGroup
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.MultiviewPreset
import tv.medellin.mdetv.data.MultiviewPresets
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.pickerBlocked
import tv.medellin.mdetv.ui.MvPick

/** The texts the screen shows now. */
fun TvRemote.texts(): List<String> = scene().semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

/** Activates with the panel's code and waits for the first channel to play. */
fun TvRemote.activate() {
    // The call takes the app argument, so it goes to `TvRemote`'s own `activate` overload and not
    // to this extension.
    activate(box.get().app)
    assertTrue(passUntil { box.get().player.exo.isPlaying })
}

/** Edits the control panel's device state file (the app picks it up at its next poll); gives back the original. */
fun panelState(edit: (JsonObject) -> JsonObject): String {
    // The state file lives under the test app's `out` directory, at `panel/state.json`.
    val file = File((RuntimeEnvironment.getApplication() as TestApp).out, "panel/state.json")
    // Read before the edit, so the caller can restore the exact original text.
    val original = file.readText()
    // The edited object is written as compact JSON via `toString`.
    file.writeText(edit(Json.parseToJsonElement(original).jsonObject).toString())
    return original
}

/**
 * Writes the saved text back as it was.
 */
fun restorePanelState(original: String) =
    File((RuntimeEnvironment.getApplication() as TestApp).out, "panel/state.json").writeText(original)

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class MultiviewTest {
    @Test
    fun fourPanesPlayThePickedChannelsEachInItsViewAndLeavingResumesLive() {
        val tv = TvRemote()
        val exo = tv.box.get().player.exo
        tv.activate()
        // Full screen the picture's view fills the screen; on the guide it has the preview box (336 dp).
        val picture = tv.box.get().player.boundViews.single()
        // The w960dp×h540dp qualifier at xhdpi (2 px per dp) gives 1920×1080 px, the whole screen.
        assertEquals(listOf(1920, 1080), listOf(picture.width, picture.height))
        tv.key("MENU"); tv.pass(500)
        // 336 dp × 2 = 672 px for the guide's preview box.
        assertEquals(672, picture.width)
        // The guide's rail opens at Live TV; Multiview is five below it.
        tv.key("DPAD_LEFT"); tv.key("DPAD_LEFT")
        repeat(5) { tv.key("DPAD_DOWN") }
        tv.key("OK")
        // Opening multiview stops the main player.
        assertTrue(tv.passUntil { "Empty pane" in tv.texts() && !exo.isPlaying })
        // Each pane: OK opens the picker, a row is picked; the second pane on the line asks first.
        fun pick(row: Int) { tv.key("OK"); tv.pass(500); repeat(row) { tv.key("DPAD_DOWN") }; tv.key("OK"); tv.pass(500) }
        pick(0)
        tv.key("DPAD_RIGHT"); pick(1)
        assertTrue(tv.texts().toString(), "This line may buffer" in tv.texts())
        // Down and OK take the prompt's second choice; the pane then holds the second row's
        // channel, as the expected texts show.
        tv.key("DPAD_DOWN"); tv.key("OK")
        tv.key("DPAD_DOWN"); pick(3)
        tv.key("DPAD_LEFT"); pick(4)
        // The ♪ prefix goes with the pane whose audio is heard; it matches `"audio": 1` picking
        // the second channel in the kiosk test.
        val shown = listOf("♪ News 24", "Playing", "Noticias Medellín", "Playing", "Fútbol HD", "Playing", "Deportes 1", "Playing")
        assertTrue(tv.passUntil { tv.texts() == shown })
        // Each pane hosts a view of its own tile's player, at the pane's place.
        val host = tv.box.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val panes = (0 until host.childCount).map(host::getChildAt)
        // Four distinct players, none of them the main `exo`, show that each pane has its own
        // player.
        assertEquals(4, panes.mapNotNull { (it as PlayerView).player }.filter { it != exo }.toSet().size)
        // Dividing by 960 and 540 px maps each pane to its quadrant of the 1920×1080 screen; all
        // four cells must be used.
        assertEquals(setOf(0 to 0, 1 to 0, 0 to 1, 1 to 1), panes.map { it.left / 960 to it.top / 540 }.toSet())
        // The panes' HLS channels join at their live edge, not at their window's start.
        fun ExoPlayer.edge() = currentTimeline.getWindow(0, Timeline.Window()).defaultPositionMs
        // Keeps the players whose window has a positive default position, and there must be
        // exactly two.
        val hls = panes.mapNotNull { (it as PlayerView).player as? ExoPlayer }.filter { it != exo && it.edge() > 0 }
        assertTrue(hls.size == 2 && hls.all { it.currentPosition >= it.edge() })
        // The menu's last entry leaves; live resumes.
        tv.key("MENU"); tv.pass(500)
        repeat(4) { tv.key("DPAD_DOWN") }
        tv.key("OK")
        assertTrue(tv.passUntil { exo.isPlaying && "Deportes 1" !in tv.texts() })
    }

    @Test
    fun aKioskPushOpensMultiviewAndOnlyANewerEndClosesIt() {
        val tv = TvRemote()
        val app = tv.box.get().app
        val exo = tv.box.get().player.exo
        tv.activate()
        val at = System.currentTimeMillis()
        // Each push writes the same `at` with a new `endAt`; only the first call's return value is
        // the pre-test state.
        fun push(end: Long) = panelState { st ->
            JsonObject(st + ("multiview" to Json.parseToJsonElement(
                """{"at": $at, "channels": ["mde-m3u:deportes1.co:4", "mde-m3u:futbolhd.co:5"], "kiosk": true, "audio": 1, "endAt": $end}""",
            )))
        }
        val original = push(0)
        try {
            assertTrue(tv.passUntil(15_000) { "♪ Fútbol HD" in tv.texts() && "Deportes 1" in tv.texts() && !exo.isPlaying })
            // An `endAt` older than `at` is recorded as pending but must not close the kiosk view.
            push(at - 1)
            assertTrue(tv.passUntil(15_000) { app.pendingMultiviewEndAt == at - 1 })
            tv.pass(500)
            assertTrue("♪ Fútbol HD" in tv.texts())
            // An `endAt` newer than `at` closes multiview and live resumes.
            push(at + 1)
            assertTrue(tv.passUntil(15_000) { "♪ Fútbol HD" !in tv.texts() && exo.isPlaying })
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun aLineWithTwoConnectionsRefusesAThirdPane() {
        val app = RuntimeEnvironment.getApplication() as MdetvApp
        // A single playlist whose line allows two connections.
        app.playlists = listOf(Playlist("line", "Line", "http://127.0.0.1/line.m3u", maxConnections = 2))
        val panes = mutableStateOf(List<Channel?>(4) { null })
        val pane = mutableIntStateOf(0)
        val pick = mutableStateOf<MvPick>(MvPick.Picker)
        val chs = (1..3).map { Channel("line:$it", "line", it, "Ch $it", "", null, "http://127.0.0.1/$it.ts", null, null, null) }
        // Assigns channel i to pane i, resetting the pick state each time as if the picker had
        // just been opened.
        chs.forEachIndexed { i, ch -> pane.intValue = i; pick.value = MvPick.Picker; setPane(app, panes, pane, pick, ch) }
        assertEquals(listOf(chs[0], chs[1], null, null), panes.value)
        assertEquals("This line allows 2 live connections — no slots left on other panes.", app.toast)
        // After the refusal the picker stays open.
        assertEquals(MvPick.Picker, pick.value)
    }
}

class MultiviewRulesTest {
    private fun ch(playlist: String) = Channel("$playlist:x", playlist, 1, "X", "", null, "", null, null, null)

    @Test
    fun pickerBlockedCountsTheOtherPanesOnTheSameLine() {
        // In the calls below, the first argument is the connection limit and the last is the pane
        // being picked. For example, limit 2 on line a with pane 3 picked counts panes 0 and 2,
        // which gives 2 and blocks. Picking pane 2 counts only pane 0, which gives 1 and does not
        // block. A null limit never blocks.
        val panes = listOf(ch("a"), ch("b"), ch("a"), null)
        assertFalse(pickerBlocked(null, "a", panes, 3))
        assertTrue(pickerBlocked(2, "a", panes, 3))
        assertFalse(pickerBlocked(2, "a", panes, 2))
        assertFalse(pickerBlocked(2, "b", panes, 3))
        assertTrue(pickerBlocked(1, "b", panes, 3))
    }

    @Test
    fun presetsParseLeniently() {
        val file = Files.createTempFile("presets", ".json").toFile()
        val presets = MultiviewPresets(file)
        // Unparsable content yields an empty list.
        file.writeText("not json")
        assertEquals(emptyList<MultiviewPreset>(), presets.list())
        // The unknown `extra` key is ignored and a preset with no panes is dropped, but an empty
        // pane string inside a preset is kept.
        file.writeText("""[{"name": "A", "panes": ["1", ""], "extra": 1}, {"name": "Empty", "panes": []}]""")
        assertEquals(listOf(MultiviewPreset("A", listOf("1", ""))), presets.list())
        // Saving adds B after the existing A.
        presets.save(MultiviewPreset("B", listOf("2")))
        assertEquals(listOf("A", "B"), presets.list().map { it.name })
        file.delete()
        // A deleted file also yields an empty list.
        assertEquals(emptyList<MultiviewPreset>(), MultiviewPresets(file).list())
    }
}
