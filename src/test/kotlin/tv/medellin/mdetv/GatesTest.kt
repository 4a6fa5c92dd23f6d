/*
 * Robolectric tests that drive the app with the stub remote and stub control panel to check its
 * gates, the full-screen states that stop playback. Stopping `TvBoxApp.panel` produces an outage,
 * and editing the panel's state file produces maintenance. `applyState` sets staff restarts and
 * stacked managed gates. Other tests call `managedGate`, `checkOutage` and the root gate effect
 * directly. Each test that stops the panel or edits its state puts it back in a `finally`, so
 * later tests and the test's own recovery checks see a running panel with its original state.
 */
package tv.medellin.mdetv

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvBoxApp
import stubs.tv.TvRemote
import tv.medellin.mdetv.control.ManagedState
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.Connectivity

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class GatesTest {
    /**
     * A getter, so each access reads `testApp` anew instead of keeping the instance from
     * construction time.
     */
    private val app get() = testApp

    @Test
    fun aStoppedPanelShowsTheCountingDownOutageAndItsReturnPlaysAgain() {
        val tv = TvRemote()
        tv.activate()
        val exo = tv.box.get().player.exo
        // Stopping the stub panel is what raises the outage; the `finally` below restarts it even
        // if an assertion fails.
        TvBoxApp.panel.stop()
        try {
            assertTrue(tv.passUntil { "No connection" in tv.texts() })
            tv.pass(300)
            assertEquals(Connectivity.CONTROL, (app.gate as Gate.Outage).kind)
            assertTrue(tv.texts().any { it.startsWith("Support: Soporte") } && !exo.isPlaying)
            // Reads the countdown line; if no such text is shown, `first` throws and the test
            // fails.
            fun left() = tv.texts().first { it.startsWith("Checking again in") }
            val shown = left()
            tv.pass(1100)
            // The countdown text must change within 1100 ms, so it is a live countdown rather than
            // a fixed label.
            assertNotEquals(shown, left())
        } finally { TvBoxApp.panel.start() }
        var restored = false
        // `restored` latches once the toast has been seen, since a later toast may replace it
        // before playback resumes; the wait ends only when both have happened.
        assertTrue(tv.passUntil { restored = restored || app.toast == "Connection restored"; restored && exo.isPlaying })
        assertEquals(Gate.None, app.gate)
    }

    @Test
    fun maintenanceHaltsShowsItsMessageAndResumesTheSameChannelOnItsOwnPlaylist() {
        val tv = TvRemote()
        tv.activate()
        val exo = tv.box.get().player.exo
        tv.key("DPAD_UP")
        // The id of the last tuned channel, saved in settings, picks the channel that must be
        // resumed later.
        val ch = app.liveChannels().first { it.id == app.settings.raw("mdetv_last_channel") }
        assertTrue(ch.number == 2 && tv.passUntil { exo.isPlaying })
        // The lambda returns a copy of the state with a `maintenance` entry added or replaced;
        // `panelState` hands back the untouched text for the `finally`.
        val original = panelState { JsonObject(it + ("maintenance" to buildJsonObject { put("enabled", true); put("message", "Volvemos pronto") })) }
        var seen = 0
        try {
            assertTrue(tv.passUntil { "Under maintenance" in tv.texts() })
            tv.pass(300)
            // Counts reports seen so far, so the check after maintenance ignores reports sent
            // before it.
            seen = reports().size
            assertTrue("Volvemos pronto" in tv.texts() && tv.texts().any { it.startsWith("Support: Soporte") })
            assertEquals(ch.id, app.resumeLiveId)
            assertFalse(exo.isPlaying)
            // Another playlist is current when maintenance ends.
            app.usePlaylist(app.playlists.first { it.id == "mde-xtream" })
            assertTrue(tv.passUntil { app.liveChannels().any { it.playlistId == "mde-xtream" } })
        } finally { restorePanelState(original) }
        assertTrue(tv.passUntil(15_000) { app.gate == Gate.None && exo.isPlaying })
        assertEquals("mde-m3u", app.current?.id)
        // A report holding `"playing":"<name>"` for the saved channel shows the resumed channel
        // was reported.
        assertTrue(tv.passUntil { reports().drop(seen).any { "\"playing\":\"${ch.name}\"" in it } })
    }

    @Test
    fun staffRestartTunesAgainAndEachPanelGateShowsItsScreenWithNothingPastIt() {
        val tv = TvRemote()
        tv.activate()
        val a = tv.box.get()
        tv.key("MENU")
        // A non-null `guideKey` means the guide is open, so the restart must close it.
        assertTrue(tv.passUntil { a.guideKey != null })
        val seen = reports().size
        applyState { it.copy(staffRestartAt = System.currentTimeMillis()) }
        // The restart leaves every screen, stops what plays and tunes again.
        assertTrue(tv.passUntil { a.guideKey == null && reports().drop(seen).any { "\"playing\":\"\"" in it } && a.player.exo.isPlaying })
        // All five gates are raised at once; the loop lifts them one at a time, so the list order
        // is the precedence being tested.
        applyState { it.copy(deactivated = true, minVersion = "9.0", maintenance = ManagedState.Maintenance(true),
            loginProblem = "Cuenta suspendida", waitingProvider = "Proveedor MDE") }
        // Taken off one by one, in their precedence.
        for ((title, off) in listOf<Pair<String, (ManagedState) -> ManagedState>>(
            "This device is deactivated" to { it.copy(deactivated = false) }, "Update required" to { it.copy(minVersion = null) },
            "Under maintenance" to { it.copy(maintenance = null) }, "Can't sign in to your service" to { it.copy(loginProblem = null) },
            "Waiting for your provider" to { it.copy(waitingProvider = null) },
        )) {
            assertTrue(title, tv.passUntil { title in tv.texts() })
            // Keys that would open the guide or the rail; the next assertion checks the gate
            // screen let none of them through.
            tv.key("MENU"); tv.key("BACK"); tv.key("DPAD_LEFT")
            assertTrue(title, title in tv.texts() && a.guideKey == null && !a.player.exo.isPlaying)
            applyState(off)
        }
        assertTrue(tv.passUntil { app.gate == Gate.None && a.player.exo.isPlaying })
    }

    @Test
    fun anOutageHoldsOnlyWhereThePanelHoldsNoGateAndAnOlderMinimumAsksNothing() {
        // Enrolling needs the app to be waiting for a code first.
        assertTrue(idleUntil { app.activation == MdetvApp.Activation.NEEDS_CODE })
        app.control.enroll("1234")
        val waiting = ManagedState(waitingProvider = "MDE")
        // With `minVersion` 0.3.1 the result is still `Waiting`, so that minimum raises no update
        // gate.
        assertEquals(Gate.Waiting("MDE"), app.managedGate(waiting.copy(minVersion = "0.3.1")))
        TvBoxApp.panel.stop()
        try {
            app.checkOutage()
            assertTrue(idleUntil { app.gate is Gate.Outage })
        } finally { TvBoxApp.panel.start() }
        // During an outage, a state holding a panel gate still yields that gate, while an empty
        // state yields the outage.
        assertEquals(Gate.Waiting("MDE"), app.managedGate(waiting))
        assertTrue(app.managedGate(ManagedState()) is Gate.Outage)
    }

    @Test
    fun afterMaintenanceALiveChannelResumesBeforeVodAndWithoutOneVodResumes() {
        val tv = TvRemote()
        val a = tv.box.get()
        val ch = Channel("p:1", "p", 1, "News 24", "News", null, "${TvBoxApp.providerUrl}/live/demo/demo123/101.ts", null, null, null)
        app.rawGroups = listOf(ChannelGroup("News", listOf(ch)))
        val playing = mutableStateOf<Channel?>(null)
        val vodKey = mutableStateOf<String?>(null)
        // Each call builds the root gate effect with fresh states, except the `playing` and
        // `vodKey` states the test reads, and invokes it at once.
        fun resume() = MainActivityRootGateEffect(a, playing, mutableStateOf(null), vodKey, mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableLongStateOf(0), mutableStateOf(false), mutableStateOf(false), mutableStateOf(Screen.None), true,
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), mutableIntStateOf(0),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(false),
            mutableStateOf(false), mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(Screen.None), mutableStateOf(null))()
        // The halt flag and resume fields are set just before the call, as after maintenance; both
        // a live id and a VOD are present.
        app.maintHalted = true
        app.resumeLiveId = ch.id; app.resumePlaylistId = ch.playlistId
        app.resumeVodKey = "movie:7"; app.resumeVodTitle = "Film"; app.resumeVodUrl = "${TvBoxApp.providerUrl}/movie/demo/demo123/7.mp4"
        resume()
        assertEquals(ch, playing.value)
        assertNull(vodKey.value)
        // Clearing only the live id leaves the VOD fields, so the second call must resume the
        // movie instead.
        app.maintHalted = true; app.resumeLiveId = null
        playing.value = null
        resume()
        assertEquals("movie:7", vodKey.value)
    }
}
