/*
 * Robolectric tests of the player's timeshift ring. The first test turns the ring on through the
 * panel's buffer_size setting. It then follows a TS channel into the cache and an HLS channel into
 * the ring's playlist file, checks that the player's window matches the ring, and seeks within it.
 * Last, it shrinks maxSeconds and maxBytes to force eviction. The second test serves playlists
 * from a local HttpServer to check that a dropped request is retried and that a stopped pump adds
 * nothing after the next one has started.
 */
package tv.medellin.mdetv

import androidx.media3.common.Timeline
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvRemote

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class TimeshiftTest {
    @Test
    fun theRingMirrorsTheLiveHlsStreamAndRewindAndLiveMoveInIt() {
        val tv = TvRemote()
        val player = tv.box.get().player
        val ring = player.timeshift
        // The value kept as original goes to restorePanelState in the finally block, so the
        // one-hour buffer lasts only for this test.
        val original = panelState { JsonObject(it + ("settings" to JsonObject(mapOf("buffer_size" to JsonPrimitive("1h"))))) }
        try {
            tv.activate()
            assertTrue(ring.enabled)
            // A TS channel is written through the cache.
            assertTrue(tv.passUntil { ring.cache.cacheSpace > 64_000 })
            // The HLS channel next to it: the ring's playlist lists the segments fetched so far, and grows.
            tv.key("CHANNEL_UP")
            assertTrue(tv.passUntil { ring.segs.size >= 6 })
            val first = ring.playlistFile.readLines()
            assertEquals(listOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-PLAYLIST-TYPE:EVENT", "#EXT-X-TARGETDURATION:2", "#EXT-X-MEDIA-SEQUENCE:0"), first.take(5))
            // After the five header lines, the entries come in pairs of an EXTINF line and a URL,
            // and each EXTINF must read exactly 2.000 seconds.
            val segs = first.drop(5).chunked(2).map { (inf, url) -> assertEquals("#EXTINF:2.000,", inf); url }
            fun number(url: String) = Regex("http://127\\.0\\.0\\.1:\\d+/hls/102/seg(\\d+)\\.ts").matchEntire(url)!!.groupValues[1].toLong()
            val numbers = segs.map(::number)
            // The segment numbers must be consecutive, with no gaps and no repeats; for example,
            // seg3 to seg8 must equal the list 3..8.
            assertEquals((numbers.first()..numbers.last()).toList(), numbers)
            assertTrue(tv.passUntil(20_000) { ring.segs.size >= segs.size + 6 })
            // Once six more segments have arrived, the old lines must still be an unchanged
            // prefix, so the ring only appends to its playlist.
            assertEquals(first, ring.playlistFile.readLines().take(first.size))
            // The player plays the ring: its window is the ring's length.
            val window = Timeline.Window()
            fun window() = player.exo.currentTimeline.getWindow(0, window)
            // With 2-second segments, a window of 24 000 ms means at least twelve segments are
            // listed.
            assertTrue(tv.passUntil { window().durationMs >= 24_000 && window().isLive() })
            // The info line's Live goes to the edge, Rewind a step back; seekBy never passes the edge nor the start.
            fun atEdge() = assertEquals(window().defaultPositionMs.toDouble(), player.exo.currentPosition.toDouble(), 500.0)
            tv.key("OK"); tv.key("DPAD_LEFT"); tv.key("OK")
            atEdge()
            tv.key("DPAD_LEFT")
            val before = player.exo.currentPosition
            tv.key("OK")
            // One Rewind press moves back 10 000 ms from where the player stood.
            assertEquals(before - 10_000.0, player.exo.currentPosition.toDouble(), 500.0)
            tv.key("DPAD_RIGHT"); tv.key("OK")
            atEdge()
            // A 60-second jump from the edge stays at the edge, and a 600-second jump back stops
            // at the window's start, under 500 ms.
            player.seekBy(60_000)
            atEdge()
            player.seekBy(-600_000)
            assertTrue(player.exo.currentPosition < 500)
            // Eviction: past maxSeconds the oldest segments leave the playlist; past maxBytes their bytes go too.
            ring.maxSeconds = 8
            // With 2-second segments, an 8-second cap keeps about four entries, and the test
            // accepts anything from three to five.
            assertTrue(tv.passUntil { ring.playlistFile.readLines().count { it.startsWith("#EXTINF") } in 3..5 })
            // The media sequence counts the segments evicted from the head: it stays the first listed segment's number.
            val left = ring.playlistFile.readLines()
            assertEquals("#EXT-X-MEDIA-SEQUENCE:${number(left[6]) - numbers.first()}", left[4])
            val space = ring.cache.cacheSpace
            // A byte limit of 1 drives eviction by size: the cache must shrink below its earlier
            // size and at most three segments may stay.
            ring.maxBytes = 1
            assertTrue(tv.passUntil { ring.segs.size <= 3 && ring.cache.cacheSpace < space })
        } finally {
            restorePanelState(original)
        }
    }

    @Test
    fun aNetworkErrorOnTheLivePlaylistIsRetriedAndAStoppedPumpLeavesTheRingToTheNext() {
        val tv = TvRemote()
        val box = tv.box.get()
        val ring = box.player.timeshift
        // The box is left waiting for a code, so no channel drives the ring, and the ring is
        // enabled by hand.
        tv.passUntil { box.splashDone && box.app.activation == MdetvApp.Activation.NEEDS_CODE }
        ring.enabled = true
        // Port 0 picks a free port. The cached pool lets the slow handler block without holding up
        // the other playlists.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { executor = Executors.newCachedThreadPool() }
        fun serve(name: String, answer: () -> Boolean) = server.createContext("/$name.m3u8") { x ->
            if (!answer()) return@createContext x.close()
            val body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n${name}1.ts\n#EXTINF:2.0,\n${name}2.ts\n".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        val asked = CountDownLatch(1)
        val hold = CountDownLatch(1)
        var failed = false
        // The lambda returns the old value of failed and then sets it: the first request is
        // dropped and every later one is answered, so the listing appears only after a retry.
        serve("flaky") { failed.also { failed = true } }
        // The slow playlist signals that it was asked and then blocks until hold is released,
        // which keeps its answer back until the fast pump has run.
        serve("slow") { asked.countDown(); hold.await(); true }
        serve("fast") { true }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        fun listed() = ring.segs.map { it.url.substringAfterLast('/') }
        ring.resumePump("$base/flaky.m3u8")
        assertTrue(tv.passUntil { listed() == listOf("flaky1.ts", "flaky2.ts") })
        // Each pump is stopped and its segments cleared before the next URL, so listed() shows
        // only what the new pump added.
        ring.stop(); ring.segs.clear()
        ring.resumePump("$base/slow.m3u8")
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        ring.stop(); ring.segs.clear()
        ring.resumePump("$base/fast.m3u8")
        assertTrue(tv.passUntil { listed().size == 2 })
        // Releasing hold lets the stopped slow pump get its answer; after a second, the ring must
        // still list only the fast segments.
        hold.countDown()
        tv.pass(1000)
        assertEquals(listOf("fast1.ts", "fast2.ts"), listed())
        server.stop(0)
        ring.stop()
    }
}
