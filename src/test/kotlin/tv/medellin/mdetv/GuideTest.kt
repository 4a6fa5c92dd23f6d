package tv.medellin.mdetv

import android.view.KeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.tv.TvBoxApp
import stubs.tv.TvRemote
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Epg
import tv.medellin.mdetv.data.PlaylistType
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.ui.Zone
import tv.medellin.mdetv.ui.handleNative
import tv.medellin.mdetv.ui.syncProgrammeWindow

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class GuideTest {
    private fun ch(id: String, name: String, tvgId: String? = null) = Channel(id, "p", 1, name, "G", null, "http://x/$id", tvgId, null, null)

    private fun prog(ch: String, from: Int, to: Int) = Programme(ch, from * MIN, to * MIN, "$from-$to", null)

    @Test
    fun theGuideShowsTheXmltvPlaysAChannelAndRemindsOfAFutureProgramme() {
        val tv = TvRemote()
        val a = tv.box.get()
        val app = a.app
        tv.pass(3000); tv.text("1234"); tv.key("ENTER"); tv.key("OK")
        assertTrue(tv.passUntil(15_000) { a.player.exo.playbackState == Player.STATE_READY && app.epg.hasData })
        // The playlist's url-tvg guide gives every channel its programmes by tvg-id.
        assertTrue(app.liveChannels().all { app.epg.resolve(it) == it.tvgId && app.epg.nowNext(it).first != null })
        val (news24, noticias) = app.groups.first { it.name == "News" }.channels
        tv.key("MENU")
        assertTrue(a.guideKey != null)
        // Down and OK play the next row's channel; the guide stays.
        tv.key("DPAD_DOWN")
        tv.key("OK")
        assertEquals(noticias.id, app.settings.raw("mdetv_last_channel"))
        // Right three times walks the cursor, and the window with it, to the fourth programme: OK offers a reminder.
        val now = System.currentTimeMillis()
        val ahead = app.epg.programmes(news24).filter { it.stop > now - now % 1_800_000L }
        tv.key("DPAD_UP")
        repeat(3) { tv.key("DPAD_RIGHT") }
        tv.key("OK")
        tv.pass(300)
        tv.key("OK")
        assertEquals(listOf(ahead[3].title to ahead[3].start), app.reminders.items.map { it.title to it.startMs })
        // An Xtream playlist's guide comes from the short EPG of the rows around the cursor.
        tv.key("BACK")
        app.usePlaylist(app.playlists.first { it.type == PlaylistType.XTREAM })
        assertTrue(tv.passUntil { app.liveChannels().firstOrNull()?.playlistId == app.current?.id })
        tv.key("MENU")
        assertTrue(tv.passUntil { app.groups[0].channels.all { app.epg.programmes(it).isNotEmpty() } })
    }

    @Test
    fun theWindowSnapsToAFocusedProgrammeTooLittleOfWhichShows() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication() as MdetvApp
        val c = ch("c", "C")
        val list = listOf(prog("c", 540, 610), prog("c", 610, 630), prog("c", 630, 660), prog("c", 660, 680), prog("c", 680, 720), prog("c", 720, 725))
        app.epg.putShort(c, list)
        // The window 10:00-11:30; the column follows its programme into a moved window.
        suspend fun sync(p: Programme, col: Int = 9): Pair<Long, Int> {
            val ws = mutableLongStateOf(600 * MIN)
            val colState = mutableIntStateOf(col)
            syncProgrammeWindow(p, 90, c, ws, app, ws.longValue + 90 * MIN, colState)
            return ws.longValue / MIN to colState.intValue
        }
        assertEquals(600L to 9, sync(list[2]))                  // wholly shown
        assertEquals(660L to 1, sync(list[4]))                  // 10 of 40 minutes shown: to its half hour
        assertEquals(540L to 0, sync(list[0]))                  // started before, 10 minutes left in the window
        assertEquals(600L to 9, sync(prog("c", 580, 620)))      // started before, 20 minutes shown
        assertEquals(720L, sync(list[5]).first)                 // starts at the window's end
        val short = prog("c", 685, 689)
        assertEquals(600L to 9, sync(short))                    // a 4-minute programme wholly shown stays
    }

    @Test
    fun guideKeysMoveTheCursorWithinTheRowsProgrammesAndCategories() {
        val chans = listOf(ch("a", "A"), ch("b", "B"), ch("c", "C"))
        val progs = listOf(prog("a", 0, 30), prog("a", 30, 60))
        val zone = mutableStateOf(Zone.GRID)
        val row = mutableIntStateOf(0)
        val col = mutableIntStateOf(0)
        val now = System.currentTimeMillis()
        val ws = mutableLongStateOf(now - now % 1_800_000L)
        val gi = mutableIntStateOf(1)
        val catFocus = mutableIntStateOf(0)
        val played = mutableListOf<String>()
        fun press(code: Int, repeat: Int = 0) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            handleNative(false, chans[row.intValue], chans, progs, {}, listOf("G1", "G2"), emptyList(), mutableStateOf(false),
                mutableStateOf(false), zone, progs.getOrNull(col.intValue), { _, _ -> }, { played += it.id }, row, col, ws, gi,
                catFocus, mutableIntStateOf(0), KeyEvent(0, 0, action, code, repeat))
        }
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, row.intValue)
        press(KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals(2, row.intValue)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2, row.intValue)
        // Right walks the programmes; past the last one the window moves half an hour and the column stays.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1 to now - now % 1_800_000L + 1_800_000L, col.intValue to ws.longValue)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0 to now - now % 1_800_000L, col.intValue to ws.longValue)
        // At the half hour that holds now, left goes to the categories; right there commits one; OK in the grid plays.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Zone.CATEGORIES to 1, zone.value to catFocus.intValue)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Triple(Zone.GRID, 0, 0), Triple(zone.value, gi.intValue, row.intValue))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("a"), played)
    }

    @Test
    fun nowNextAtTheEdgesAndProgrammesMatchedByTvgIdThenName() {
        val epg = Epg()
        val c = ch("c", "C")
        epg.putShort(c, listOf(prog("c", 20, 30), prog("c", 10, 20), prog("c", 40, 50)))
        fun at(min: Int) = epg.nowNext(c, min * MIN).let { (now, next) -> now?.title to next?.title }
        assertEquals(null to "10-20", at(5))
        assertEquals("10-20" to "20-30", at(10))                 // from its start
        assertEquals("20-30" to "40-50", at(20))                 // the stop is the next one's start
        assertEquals(null to "40-50", at(35))                    // a gap
        assertEquals(null to null, at(50))
        // The stand-in's guide: tvg-id first, then the channel's name against the guide's display names.
        val app = RuntimeEnvironment.getApplication() as MdetvApp
        val byId = ch("1", "Other name", "news24.co")
        val byName = ch("2", "NOTICIAS  medellín", "unknown.id")
        val none = ch("3", "Nothing here")
        val shifted = Epg()
        epg.load(app.http, listOf("${TvBoxApp.providerUrl}/epg/guide.xml"), emptyList(), 0)
        shifted.load(app.http, listOf("${TvBoxApp.providerUrl}/epg/guide.xml"), emptyList(), 1)
        assertEquals(listOf("news24.co", "noticiasmed.co", null), listOf(byId, byName, none).map { epg.resolve(it) })
        assertTrue(epg.programmes(byName).isNotEmpty() && epg.programmes(none).isEmpty())
        assertNull(epg.resolve(ch("4", "")))
        // epg_offset moves every programme by its hours.
        assertEquals(epg.programmes(byId).map { it.start + 3_600_000L }, shifted.programmes(byId).map { it.start })
    }

    private companion object {
        const val MIN = 60_000L
    }
}
