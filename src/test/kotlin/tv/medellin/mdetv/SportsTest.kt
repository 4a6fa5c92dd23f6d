/*
 * The Sports screen is tested against sportEvents, computed from the same channels, guide and
 * clock, and it also plays an event. A section is then hidden in two ways: through the panel's
 * settings and through the user's own Sections picker. The second class runs without Robolectric
 * and checks the pure rules one by one: how a sport is classified, what counts as a package event,
 * kickoff times, section order and hiding, and how events merge across channels. The UI test
 * restores the panel state in finally, so later tests see the original settings.
 */
package tv.medellin.mdetv

import java.util.Calendar
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelMatch
import tv.medellin.mdetv.data.Epg
import tv.medellin.mdetv.data.Programme
import tv.medellin.mdetv.data.SportFilter
import tv.medellin.mdetv.data.sportEvents
import tv.medellin.mdetv.data.sportSection

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class SportsTest {
    @Test
    fun sportsListsTheGuidesEventsBySectionPlaysOneAndLeavesAHiddenSectionOut() {
        val tv = TvRemote()
        val app = tv.box.get().app
        tv.activate()
        // The guide's rail opens at Live TV; Sports is three below it.
        fun openSports() {
            // Two Lefts move from the guide grid to its rail.
            tv.key("MENU"); tv.pass(500); tv.key("DPAD_LEFT"); tv.key("DPAD_LEFT")
            repeat(3) { tv.key("DPAD_DOWN") }
            tv.key("OK")
        }
        val labels = listOf("nba", "soccer / fútbol", "other")
        // Only texts that equal a section label after lowercasing count as headings, so the letter
        // case on screen does not matter.
        fun sections() = tv.texts().map { it.lowercase() }.filter { it in labels }
        openSports()
        assertTrue(tv.passUntil { sections().isNotEmpty() })
        // Empty hidden sets and the current time match what the screen shows when nothing is
        // hidden.
        val events = sportEvents(app.liveChannels(), app.epg, emptySet(), emptySet(), System.currentTimeMillis())
        assertEquals(labels, events.map { SportFilter.label(it.section).lowercase() }.distinct())
        // The headings on screen must be a leading part of the full order, since not every section
        // has to be visible.
        assertEquals(labels.take(sections().size), sections())
        // Focus starts on the first event, whose row ends with its title, so the OK that follows
        // plays that event's channel.
        assertTrue(tv.texts().any { it.endsWith(events.first().title) })
        tv.key("OK")
        assertTrue(tv.passUntil { app.settings.raw("mdetv_last_channel") == events.first().channel!!.id && tv.box.get().player.exo.isPlaying })
        val original = panelState { JsonObject(it + ("settings" to JsonObject(mapOf("hide_sports_list" to JsonPrimitive("NBA"))))) }
        try {
            // This waits up to 15 seconds for the panel change to reach the local settings.
            assertTrue(tv.passUntil(15_000) { app.settings.raw("hide_sports_list") == "NBA" })
            openSports()
            assertTrue(tv.passUntil { sections().isNotEmpty() })
            // With the first section hidden by the panel, the rest keep their order.
            assertEquals(listOf("soccer / fútbol", "other").take(sections().size), sections())
            // Sections, over the list, hides one for the user (Football, the ninth offered), kept in the settings.
            tv.pass(500); tv.key("DPAD_UP"); tv.key("OK"); tv.pass(500)
            repeat(8) { tv.key("DPAD_DOWN") }
            tv.key("OK")
            assertTrue(tv.passUntil { sections() == listOf("other") })
            // The user's choice is stored by sport name in its own key, apart from the panel's
            // list.
            assertEquals("Football", app.settings.raw("user_hidden_sports"))
        } finally {
            restorePanelState(original)
        }
    }
}

class SportRulesTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Test
    fun classifyChecksTheSpecificSportsBeforeFootball() {
        // The more specific sport wins even though the title contains the word football.
        assertEquals("American Football", SportFilter.classify("NFL football: Bears vs Packers", null))
        // When the title names no sport, the second argument alone can decide it.
        assertEquals("Basketball", SportFilter.classify("Lakers vs Celtics", "NBA League Pass"))
        assertEquals("Football", SportFilter.classify("Copa Libertadores: Medellín vs River", "Sports"))
        assertEquals("Motorsport", SportFilter.classify("F1: Gran Premio de México", null))
        // An unknown sport gives null, and so does a bare matchup with no sport word.
        assertNull(SportFilter.classify("Field hockey: A vs B", null))
        assertNull(SportFilter.classify("proof1 vs proof2", null))
    }

    @Test
    fun packageEventsAreMatchupsOrClockedTitlesNotFillerOrNetworks() {
        assertTrue(SportFilter.isPackageEvent("Nacional vs Millonarios", "Sports"))
        assertTrue(SportFilter.isPackageEvent("UFC 300 @ 9:00 pm ET", "PPV Events"))
        // Placeholder and filler titles, a clock with only a prefix before it, and plain channel
        // names are all refused.
        assertFalse(SportFilter.isPackageEvent("TBA", "PPV"))
        assertFalse(SportFilter.isPackageEvent("Paid Program", "Sports"))
        assertFalse(SportFilter.isPackageEvent("ESPN: @ 7:00", "PPV"))
        assertFalse(SportFilter.isPackageEvent("USA ESPN Deportes HD", "NBA League Pass"))
        assertFalse(SportFilter.isPackageEvent("Zona Deportiva", "Sports"))
        // A group name that ends in "Events" counts as a package group, and the bare network name
        // does not.
        assertTrue(SportFilter.isSportsPackageGroup("ESPN Events") && !SportFilter.isSportsPackageGroup("ESPN"))
    }

    @Test
    fun kickoffIsTheClockOnTodayInItsZone() {
        val now = System.currentTimeMillis()
        // The expected time is today at 15:05:00.000 in the title's zone, worked out from the same
        // now.
        val ny = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")).apply {
            timeInMillis = now; set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        assertEquals(ny.timeInMillis, SportFilter.kickoffMillis("Yankees @ Red Sox 3:05 p.m. ET", now))
        // A plain "pm" with no dots is afternoon too, with or without "@", and keeps its zone.
        assertEquals(ny.timeInMillis, SportFilter.kickoffMillis("Yankees vs Red Sox 3:05 pm ET", now))
        assertEquals(ny.timeInMillis, SportFilter.kickoffMillis("Yankees vs Red Sox @ 3:05pm ET", now))
        // An hour of 25 gives null instead of rolling over into the next day.
        assertNull(SportFilter.kickoffMillis("Late game @ 25:00", now))
        // A clock counts only when "@" comes before it.
        assertTrue(SportFilter.hasClock("Game @ 7:30") && !SportFilter.hasClock("Game 7:30"))
    }

    @Test
    fun sectionsAreOrderedAndHiddenByName() {
        // Known sections keep a fixed order; an unknown name such as Mystery goes after the known
        // ones but before Other.
        assertEquals(listOf("NBA", "Football", "Golf", "Mystery", "Other"), listOf("Other", "Mystery", "Golf", "Football", "NBA").sortedBy(SportFilter::sectionOrder))
        assertEquals(SportFilter.sectionOrder("Other"), SportFilter.sectionOrder(null))
        // The list is trimmed, blanks and repeats are dropped, first-seen order is kept, and the
        // extra list's usable entries are added at the end.
        assertEquals(listOf("MLB", "NBA", "Golf"), SportFilter.hiddenSet(" MLB, ,NBA,MLB", listOf("Golf", " ")).toList())
        // The match ignores case, and a null section is not hidden even when Other is; the user
        // check, by contrast, treats null as other.
        assertTrue(SportFilter.isHidden("football", setOf("Football")) && !SportFilter.isHidden(null, setOf("Other")))
        assertTrue(SportFilter.isUserHidden(null, setOf("other")))
        // An event's section: the explicit one its package group or sport stands for, else its sport.
        assertEquals(listOf("NBA", "MLB", "NHL", "NFL", "Boxing", "MMA", "PPV", "ESPN specials", "Golf", "Other"), listOf(
            sportSection("Basketball", "Lakers vs Celtics", "Sports"), sportSection("Baseball", "Yankees vs Red Sox", null),
            sportSection("Ice Hockey", "Oilers vs Flames", null), sportSection("American Football", "Chiefs vs Bills", null),
            sportSection("Fighting", "Boxeo: Canelo vs Crawford", null), sportSection("Fighting", "UFC 300", "Sports"),
            sportSection("Fighting", "UFC 300 @ 9:00 pm ET", "PPV Events"), sportSection("Football", "Real vs Barca", "ESPN+ Events"),
            sportSection("Golf", "The Masters", null), sportSection("Other", "Carrera", null),
        ))
    }

    @Test
    fun eventsAreOneEntryPerMatchupWithEveryOutletInSectionOrder() {
        val now = System.currentTimeMillis()
        fun ch(id: String, group: String) = Channel(id, "p", 1, id, group, null, "", null, null, null)
        val a = ch("Canal A", "Sports")
        val b = ch("Canal B HD", "Deportes")
        // A channel in a package group whose name is itself an event title becomes an event,
        // taking the PPV section.
        val ppv = ch("UFC 300 @ 9:00 pm ET", "PPV")
        val epg = Epg()
        epg.putShort(a, listOf(
            Programme("a", now, now + hour, "Premier League: Arsenal vs Chelsea", null),
            Programme("a", now + hour, now + 2 * hour, "Tennis: Nadal vs Federer", null),
            Programme("a", now + 13 * hour, now + 14 * hour, "Liga: Junior vs Once Caldas", null),
        ))
        epg.putShort(b, listOf(
            Programme("b", now - hour, now, "Resumen de la fecha", null),
            Programme("b", now, now + hour, "Arsenal vs Chelsea · Premier League", null),
        ))
        // Tennis is left out because its section is hidden. The summary has no matchup, and the
        // match 13 hours ahead is not listed.
        val events = sportEvents(listOf(a, b, ppv), epg, setOf("tennis"), emptySet(), now)
        // The same matchup on both channels merges into one event whose outlets name both, and PPV
        // sorts ahead of Football.
        assertEquals(listOf("PPV" to "UFC 300 @ 9:00 pm ET", "Football" to "Canal A, Canal B HD"), events.map { it.section to it.outlets })
        // The merged event is live now and points at the first channel that carries it.
        assertTrue(events[1].live && events[1].channel == a)
        // When the user hides Football and Tennis, only the fighting event remains.
        assertEquals(listOf("Fighting"), sportEvents(listOf(a, b, ppv), epg, emptySet(), setOf("Football", "Tennis"), now).map { it.sport })
        // The prefix, the quality tag and the hyphen are folded away, leaving a lowercase name
        // with a space before the number.
        assertEquals("espn 2", ChannelMatch.fold("US: ESPN-2 HD"))
        assertFalse(ChannelMatch.titleOverlap("Arsenal vs Chelsea", "Real vs Barca"))
    }
}
