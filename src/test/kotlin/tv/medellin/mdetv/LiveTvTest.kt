package tv.medellin.mdetv

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import java.io.StringReader
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.M3uParser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class LiveTvTest {
    private fun TvRemote.activate(): MainActivity {
        pass(3000); text("1234"); key("ENTER"); key("OK")
        val a = box.get()
        assertTrue(passUntil(15_000) { a.player.exo.playbackState == Player.STATE_READY })
        return a
    }

    private fun MdetvApp.tuned() = settings.raw("mdetv_last_channel")

    @Test
    fun aChannelPlaysAndTheRemoteZapsMarksFavoritesAndTellsOfADeadStream() {
        val tv = TvRemote()
        val app = tv.activate().app
        val news = app.groups.first { it.name == "News" }.channels
        assertEquals(news[0].id, app.tuned())
        // The Playlists screen's first entry downloads the playlist again.
        val loaded = app.lastSuccessMs(app.current!!)!!
        app.openPlaylists()
        tv.pass(500)
        assertTrue(tv.texts().any { it.startsWith("Updated ") })
        tv.key("OK")
        assertTrue(tv.passUntil { app.toast == "Playlists updated" && app.lastSuccessMs(app.current!!)!! > loaded })
        // Down zaps back through the group and wraps to its end: the dead channel.
        tv.key("DPAD_DOWN")
        assertEquals(news.last().id, app.tuned())
        // Green marks the playing channel; the Favorites group comes first.
        tv.key("PROG_GREEN")
        assertTrue(app.isFavorite(news.last()) && app.groups[0].name == MdetvApp.FAVORITES)
        // A long OK opens the channel options; their first entry takes the favorite off again.
        tv.key("BACK")
        tv.key("OK", long = true)
        tv.key("OK")
        assertFalse(app.isFavorite(news.last()))
        // The player gives up after the retries its load policy allows (about 12 s, the reconnect while buffering
        // starting the load once more); past the grace the toast tells of it.
        assertTrue(tv.passUntil(30_000) { app.toast == "This channel dropped. Try again." })
        // Up wraps from the group's end to its start.
        tv.key("DPAD_UP")
        assertEquals(news[0].id, app.tuned())
        // A live HLS channel joins at its window's live edge, not at the window's start.
        tv.key("DPAD_UP")
        val exo = tv.box.get().player.exo
        assertTrue(tv.passUntil { exo.isPlaying })
        val edge = exo.currentTimeline.getWindow(0, Timeline.Window()).defaultPositionMs
        assertTrue("$edge ${exo.currentPosition}", edge > 0 && exo.currentPosition >= edge)
    }

    @Test
    fun aHeldOkOnTheLiveListOrTheGuideOpensTheOptionsAndClicksNothingThere() {
        val tv = TvRemote()
        val app = tv.activate().app
        val news = app.groups.first { it.name == "News" }.channels
        tv.pass(6000) // the info line hides; Left then opens the Live TV list
        tv.key("DPAD_LEFT"); tv.pass(500); tv.key("DPAD_RIGHT")
        // The press that opens a row's options goes no further; Down and OK then act on their second row.
        tv.key("OK", long = true)
        assertTrue("Channel options" in tv.texts() && !app.isFavorite(news[0]))
        tv.key("DPAD_DOWN"); tv.key("OK")
        assertEquals("Thanks — reported", app.toast)
        // The same in the guide; a short OK there then plays its row again.
        tv.pass(500)
        tv.key("BACK"); tv.key("MENU"); tv.key("DPAD_DOWN")
        tv.key("OK", long = true)
        assertTrue("Channel options" in tv.texts() && app.groups[0].name != MdetvApp.FAVORITES)
        tv.key("BACK"); tv.pass(500); tv.key("OK")
        assertEquals(news[1].id, app.tuned())
    }

    @Test
    fun playerErrorsRetryWithBackoffWithinTheirEpoch() {
        val tv = TvRemote()
        val a = tv.box.get()
        val exo = a.player.exo
        val ch = Channel("p:1", "p", 1, "News 24", "News", null, "${stubs.tv.TvBoxApp.providerUrl}/live/demo/demo123/101.ts", null, null, null)
        val errors = mutableIntStateOf(0)
        val epoch = mutableIntStateOf(0)
        val playing = mutableStateOf<Channel?>(ch)
        val listener = PlayerEventListener(a, errors, playing, mutableStateOf(null), epoch, mutableStateOf(false),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null))
        exo.addListener(listener)
        val error = PlaybackException("gone", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // A dropped check whose epoch moves on says nothing.
        a.app.scope.launch { playerErrorDropped(epoch.intValue, ch, a, epoch, playing) }
        // The first error retries after 400 ms.
        listener.onPlayerError(error)
        tv.pass(250)
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        tv.pass(300)
        assertTrue(exo.playbackState != Player.STATE_IDLE)
        // Playing again starts a new epoch; a retry from an earlier one stands down.
        assertTrue(tv.passUntil { exo.isPlaying } && errors.intValue == 0 && epoch.intValue > 0)
        exo.stop()
        listener.onPlayerError(error)
        epoch.intValue++
        tv.pass(1000)
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        tv.pass(3000)
        assertNull(a.app.toast)
    }

    @Test
    fun favoritesComeFirstAndAlphabeticSortsWithinGroups() {
        val app = RuntimeEnvironment.getApplication() as MdetvApp
        fun ch(id: String, name: String) = Channel(id, "p", 0, name, "G", null, "http://x/$id", null, null, null)
        val raw = listOf(ChannelGroup("G", listOf(ch("b", "Beta"), ch("a", "alpha"))), ChannelGroup("H", listOf(ch("c", "Gamma"))))
        assertEquals(listOf("G", "H"), app.applyRules(raw, null).map { it.name })
        app.library.toggleFavorite("c")
        app.library.toggleFavorite("b")
        val withFavs = app.applyRules(raw, null)
        assertEquals(listOf(MdetvApp.FAVORITES, "G", "H"), withFavs.map { it.name })
        assertEquals(listOf("b", "c"), withFavs[0].channels.map { it.id })
        app.settings.setRaw("enable_alphabetic", "alphabetic")
        assertEquals(listOf("a", "b"), app.applyRules(raw, null)[1].channels.map { it.id })
    }

    @Test
    fun m3uAttributesBecomeChannels() {
        val m3u = """
            #EXTM3U url-tvg="http://a/x.xml, http://b/y.xml" x-tvg-url="http://c/z.xml"
            #EXTINF:-1 tvg-id="n1" tvg-name="News One" tvg-logo="http://l/1.png" tvg-chno="7" group-title="News, Local",News, One HD
            #EXTVLCOPT:http-user-agent=Agent/1.0
            http://s/1.ts
            #EXTINF:-1 group-title="Movies" tvg-id=bare user-agent=UA2,Film a=b
            #EXTGRP:Cinema
            http://s/2.ts
            http://s/3.ts
        """.trimIndent()
        val r = M3uParser.parse(StringReader(m3u), "p")
        assertEquals(listOf("http://a/x.xml", "http://b/y.xml", "http://c/z.xml"), r.epgUrls)
        val (one, two, three) = r.channels
        assertEquals(Channel("p:n1:1", "p", 7, "News, One HD", "News, Local", "http://l/1.png", "http://s/1.ts", "n1", "News One", "Agent/1.0"), one)
        assertEquals(Channel("p:bare:2", "p", 2, "Film a=b", "Cinema", null, "http://s/2.ts", "bare", null, "UA2"), two)
        assertEquals(Channel("p:http://s/3.ts:3", "p", 3, "http://s/3.ts", "", null, "http://s/3.ts", null, null, null), three)
    }
}
