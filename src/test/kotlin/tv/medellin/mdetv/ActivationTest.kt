/*
 * Robolectric tests run the app as TestApp in a TV-sized landscape configuration. They drive
 * device activation against panel files under testApp.out: devices.json and reports.log. Helper
 * functions read this device's report lines, apply an edited panel state as a poll would, and idle
 * the main looper until a condition holds. The tests cover the Welcome code flow through a
 * TvRemote, panel state applied by polling, device removal, registration through registerDevice,
 * enrollment data and reclaim, report traffic, and state tags that spare refetches.
 * DeviceIdentityTest, a plain JUnit class, checks which id preferShownId keeps.
 */
package tv.medellin.mdetv

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.MdetvApp.Activation
import tv.medellin.mdetv.control.GoneException
import tv.medellin.mdetv.control.ManagedState
import tv.medellin.mdetv.data.DeviceIdentity
import tv.medellin.mdetv.ui.registerDevice

/**
 * The cast holds because the Config below names TestApp as the application.
 */
internal val testApp get() = RuntimeEnvironment.getApplication() as TestApp

/** The reports the control panel stand-in logged for this device. */
internal fun reports(): List<String> = File(testApp.out, "panel/reports.log").takeIf { it.exists() }?.readLines().orEmpty()
    .filter { "\t${testApp.deviceId}\t" in it }

/** Hands the app an edit of its current panel state as a poll does (the panel's unchanged state then answers 304). */
internal fun applyState(edit: (ManagedState) -> ManagedState) = edit(testApp.control.current!!).let {
    // The edit is applied to the control object first, then to the app with the true flag; current
    // must already be set, or the !! throws.
    testApp.control.apply(it); testApp.applyManaged(it, true)
}

/** Lets the app's main thread run (no screen) until [done] holds, at most [ms]. */
internal fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    // Time left, counted down in 100 ms steps.
    var left = ms
    // Each turn advances the main looper 100 ms and also sleeps 100 ms of real time, so the
    // default 10_000 allows at most 100 turns.
    while (!done() && left > 0) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); left -= 100 }
    // Checks once more, so a timeout returns false for the caller's assertTrue.
    return done()
}

/**
 * A 960x540 dp television landscape screen at SDK 35.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class ActivationTest {
    private val app get() = testApp

    /** Waits out the start (no reclaim for a new box), then enrolls with the listed code as the Welcome screen does. */
    private fun enroll() {
        // A new box has nothing to reclaim, so the app settles on NEEDS_CODE before the code is
        // checked.
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
        // verify answers a pair; true with a null second value is the accepted case.
        assertEquals(true to null, runBlocking { Activation.verify("1234") })
        app.store.setActivated(true)
    }

    /**
     * Rewrites devices.json without any entry whose id equals the given one; entries with no id
     * are kept.
     */
    private fun removeFromPanel(id: String) = File(app.out, "panel/devices.json").let { f ->
        f.writeText(JsonArray(Json.parseToJsonElement(f.readText()).jsonArray.filter { it.jsonObject["id"]?.jsonPrimitive?.content != id }).toString())
    }

    @Test
    fun welcomeSendsNoEmptyCodeShowsTheRefusalAndTheListedCodeOpensTheMainUi() {
        // This test goes through the UI with the remote; the others call the app directly.
        val tv = TvRemote()
        assertTrue(tv.passUntil { tv.box.get().splashDone && app.activation == Activation.NEEDS_CODE })
        tv.pass(500)
        // ENTER and OK on the empty field must not send a code, only open the entry prompt.
        tv.key("ENTER"); tv.key("OK")
        assertTrue(tv.passUntil { "Enter your activation code" in tv.texts() })
        // A code the panel does not list is refused and leaves the box unenrolled.
        tv.key("DPAD_UP"); tv.text("9999"); tv.key("ENTER"); tv.key("OK")
        assertTrue(tv.passUntil { "Activation code not accepted" in tv.texts() })
        assertFalse(app.control.isEnrolled())
        // The four DELs clear the four digits of "9999" before the listed code is typed.
        tv.key("DPAD_UP"); repeat(4) { tv.key("DEL") }; tv.text("1234"); tv.key("ENTER"); tv.key("OK")
        // A longer wait, since success is proven by the player actually playing.
        assertTrue(tv.passUntil(20_000) { tv.box.get().player.exo.isPlaying })
        assertEquals(Activation.ACTIVE, app.activation)
        assertFalse(tv.texts().any { it.startsWith("Welcome to") })
    }

    @Test
    fun thePollAppliesTheEditedStateAndARemovedDeviceNeedsACodeAgain() {
        enroll()
        // The panel state gets a deactivated flag and two settings; original is kept so the
        // finally block can restore it for later tests.
        val original = panelState { JsonObject(it + mapOf("deactivated" to JsonPrimitive(true),
            "settings" to buildJsonObject { put("popup_hide_interval", 9); put("mdetv_control_token", "panel") })) }
        try {
            // The poll must pick up the flag and close the gate.
            assertTrue(idleUntil { app.gate == Gate.Deactivated })
            // The panel's settings apply, but never the local-only token.
            assertEquals("9", app.settings.raw("popup_hide_interval"))
            assertTrue(app.settings.raw("mdetv_control_token").let { it.isNotBlank() && it != "panel" })
        } finally { restorePanelState(original) }
        // Once the panel state is restored, the next poll reopens the gate.
        assertTrue(idleUntil { app.gate == Gate.None })
        removeFromPanel(app.deviceId)
        // A box dropped from devices.json is refused on its next poll and asks for a code again.
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
        assertFalse(app.control.isEnrolled())
    }

    @Test
    fun managementRegistersWithACodeAndUnpairing() {
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
        // busy starts true so the check after the refusal proves registerDevice clears it.
        val code = mutableStateOf("9999"); val error = mutableStateOf(""); val busy = mutableStateOf(true)
        var done = false
        runBlocking { registerDevice(app, { done = true }, code, error, busy) }
        // A refused code sets the error text and clears busy.
        assertEquals("Activation code not accepted" to false, error.value to busy.value)
        code.value = "1234"
        runBlocking { registerDevice(app, { done = true }, code, error, busy) }
        assertTrue(done && app.control.isEnrolled())
        assertEquals("Device connected", app.toast)
        // Unpaired, the next poll is refused and the box asks for a code.
        app.store.setActivated(true)
        app.control.unenroll()
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
    }

    @Test
    fun theShownIdIsTheOneEnrolledAndTheReclaimSecretGetsItBack() {
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
        val shown = app.deviceId
        // Set before enroll so the enrollment payload carries this serial.
        ShadowBuild.setSerial("MDE4K0042")
        app.control.enroll("1234")
        val devices = Json.parseToJsonElement(File(app.out, "panel/devices.json").readText()).jsonArray
        val mine = devices.single { it.jsonObject["id"]?.jsonPrimitive?.content == shown }.jsonObject
        // Enrollment carries the box's serial and network addresses.
        assertEquals("MDE4K0042", mine["serial"]?.jsonPrimitive?.content)
        // The ethMac field must match the ethernet address DeviceIdentity reads.
        assertEquals(DeviceIdentity.nicAddresses(app, app.filesDir).ethernet, mine["ethMac"]?.jsonPrimitive?.content)
        // A MAC the panel might name is not taken over a usable Android id.
        app.adoptPanelDeviceId("aa:bb:cc:dd:ee:ff")
        assertEquals(shown, app.deviceId)
        app.control.unenroll()
        // reclaim with no extra fields must hand back the same id and re-enroll the box.
        assertEquals(shown, app.control.reclaim(shown, emptyMap()))
        assertTrue(app.control.isEnrolled())
    }

    @Test
    fun heartbeatPlayingAndChannelReportsReachThePanel() {
        val tv = TvRemote()
        tv.activate()
        // The dwell-gated report names the channel and its playlist; the heartbeat's answer brings the venue.
        assertTrue(tv.passUntil { reports().any { "\"heartbeat\"" in it } && reports().any { "\"playing\":\"News 24\",\"playlistId\":\"mde-m3u\"" in it } })
        // The venue name is cleared so only the heartbeat's answer can bring it back.
        app.control.apply(app.control.current!!.copy(venueName = null))
        assertTrue(app.control.report(mapOf("type" to "heartbeat")))
        assertEquals("Café Laureles", app.control.current?.venueName)
        // Quick changes report only the last label once the dwell passes.
        app.control.notifyPlaying("Uno", "mde-m3u", "MDE Canales"); app.control.notifyPlaying("Dos", "mde-m3u", "MDE Canales")
        assertTrue(tv.passUntil { reports().any { "\"playing\":\"Dos\"" in it } })
        // The first label of the quick pair never reaches the panel.
        assertFalse(reports().any { "\"playing\":\"Uno\"" in it })
        // Channel options (a long OK once the info line is gone): "Report: Not working" is the second entry.
        assertTrue(tv.passUntil { "Rewind" !in tv.texts() })
        // A long OK opens the options, DPAD_DOWN moves to the second entry and OK picks it.
        tv.key("OK", long = true); tv.key("DPAD_DOWN"); tv.key("OK")
        assertTrue(tv.passUntil { reports().any { "\"channel_report\"" in it && "\"issue\":\"Not working\"" in it } })
    }

    @Test
    fun stateTagsSpareRefetchesButAnM1TagDisagreeingWithLocalStateIsFetchedAgainAndUnknownTokensUnenroll() {
        assertTrue(idleUntil { app.activation == Activation.NEEDS_CODE })
        val c = app.control
        c.enroll("1234")
        // The first poll after enrolling fetches a state; the second gets nothing, because the
        // panel's unchanged state answers 304.
        assertTrue(c.poll() != null)
        assertNull(c.poll())
        val original = panelState { JsonObject(it + ("maintenance" to buildJsonObject { put("enabled", true) })) }
        try {
            // A changed panel state is fetched once, then the next poll again gets nothing.
            assertEquals(true, c.poll()?.maintenance?.enabled)
            assertNull(c.poll())
            // Clearing maintenance locally makes the local state disagree with the tag, so the
            // next poll fetches the state again.
            c.apply(c.current!!.copy(maintenance = null))
            assertEquals(true, c.poll()?.maintenance?.enabled)
        } finally { restorePanelState(original) }
        app.settings.set("never-issued", "mdetv_control_token")
        // A token the panel never issued makes the poll throw GoneException and drop the
        // enrollment.
        assertThrows(GoneException::class.java) { c.poll() }
        assertFalse(c.isEnrolled())
    }
}

/**
 * Plain JUnit, with no Robolectric runner, since preferShownId only compares strings.
 */
class DeviceIdentityTest {
    @Test
    fun aUsableAndroidIdIsShownOverAMacOrABrokenIdAndOtherwiseTheFirstStays() {
        val android = "3f2a9c1d7b6e5a40"
        val mac = "aa:bb:cc:dd:ee:ff"
        // The usable Android id wins against a MAC whichever argument it is.
        assertEquals(android, DeviceIdentity.preferShownId(android, mac))
        assertEquals(android, DeviceIdentity.preferShownId(mac, android))
        // This fixed id in the first position gives way to the usable second one.
        assertEquals(android, DeviceIdentity.preferShownId("9774d56d682e549c", android))
        assertEquals(android, DeviceIdentity.preferShownId(android, "0123456789abcdef"))
        // Between two MACs the first stays.
        assertEquals(mac, DeviceIdentity.preferShownId(mac, "11:22:33:44:55:66"))
        // A blank second id leaves the first in place.
        assertEquals(android, DeviceIdentity.preferShownId(android, " "))
    }
}
