package tv.medellin.mdetv.data

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Detects which sport a fixture/event belongs to by scanning its title and
 * channel group-title for sport keywords, and orders/hides the resulting sections.
 * Order matters: more specific sports are checked before the broad
 * "football" keyword.
 */
object SportFilter {

    /** Sport names returned by [classify]. */
    val names = listOf(
        "Football", "American Football", "Basketball", "Baseball",
        "Ice Hockey", "Fighting", "Motorsport", "Cricket", "Rugby", "Golf", "Tennis",
    )

    /** Provider/sport words that mark a sports group when the group also says "event". */
    val groupHints = listOf(
        "sport", "deporte", "espn", "fox sports", "bein", "dazn",
        "nba", "nfl", "mlb", "nhl", "liga", "futbol", "fútbol", "soccer",
        "ufc", "golf", "tennis", "f1", "ppv", "league pass", "sunday ticket", "extra inning",
        "match center", "match centre",
        "wnba", "ncaa", "wwe", "mma", "boxing", "boxeo", "fight", "events",
    )

    /** Group-title words that mark a sports package feed on their own. */
    val packageHints = listOf(
        "ppv", "mlb", "nba", "nfl", "nhl", "wnba", "ufc", "ncaa", "league pass", "sunday ticket",
        "extra inning", "match center", "match centre",
        "events", "espn event", "espn+", "dazn", "flo",
        "wwe", "mma", "boxing", "fight", "futbol", "fútbol", "soccer",
    )

    /** Preferred section display order (case-insensitive). */
    val sectionOrderList = listOf(
        "MLB", "NFL", "NHL", "NBA", "ESPN specials", "PPV", "MMA", "Boxing",
    )

    /** All section names offered by the "hide section" settings. */
    val hideToggles = listOf(
        "MLB", "NFL", "NHL", "NBA", "ESPN specials", "PPV", "MMA", "Boxing",
        "Football", "Motorsport", "Cricket", "Rugby", "Golf", "Tennis", "Other",
    )

    /** Sport name for a title/group pair, or null when no keyword matches. */
    fun classify(title: String, group: String?): String? {
        // Title and group are joined with " null " between them, and a null group also appends
        // "null". No keyword contains "null", so neither adds a match.
        val t = (title + " null " + group).lowercase()

        // The checks run in order and the first hit wins. American football, hockey, basketball
        // and the rest come before the broad soccer check, so "NFL football" returns "American
        // Football".
        if (t.hasAnyOf("american football", "nfl", "super bowl", "ncaa football", "ncaaf", "college football")) return "American Football"
        // A bare "hockey" counts as ice hockey unless the text says "field hockey".
        if (t.hasAnyOf("ice hockey", "nhl", "stanley cup") || (t.hasAnyOf("hockey") && !t.hasAnyOf("field hockey"))) return "Ice Hockey"
        if (t.hasAnyOf("nba", "wnba", "euroleague", "basketball", "baloncesto", "ncaab")) return "Basketball"
        if (t.hasAnyOf("mlb", "baseball", "world series", "nlcs", "alcs", "béisbol", "beisbol")) return "Baseball"
        if (t.hasAnyOf("ufc", "mma", "boxing", "boxeo", "wwe", "wrestling", "kickboxing", "bellator")) return "Fighting"
        // "f1" must stand alone as a word, so "proof1" does not count as motorsport.
        if (t.hasAnyOf("formula 1", "formula one", "nascar", "motogp", "indycar", "rally", "motorsport", "gran premio") || t.word("f1")) return "Motorsport"
        if (t.hasAnyOf("cricket", "ipl") || t.word("t20")) return "Cricket"
        if (t.hasAnyOf("rugby", "six nations")) return "Rugby"
        if (t.hasAnyOf("golf", "pga", "ryder cup")) return "Golf"
        if (t.hasAnyOf("tennis", "atp", "wta", "wimbledon", "roland garros", "australian open", "tenis")) return "Tennis"
        if (t.hasAnyOf("soccer", "futbol", "fútbol", "premier league", "la liga", "serie a", "bundesliga",
                "champions league", "mls", "world cup", "copa america", "liga mx", "libertadores",
                "sudamericana", "ligue 1", "eredivisie", "fa cup") || t.word("football") && !t.hasAnyOf("american")) return "Football"
        return null
    }

    /**
     * This is a plain substring match, so "nba" also matches inside "wnba".
     */
    private fun String.hasAnyOf(vararg n: String) = n.any { contains(it) }

    /** Does the title carry a clock time ("@ 7:30", "3:05 pm")? */
    fun hasClock(title: String): Boolean =
        kickoffMillis(title, System.currentTimeMillis()) != null ||
        clockAt.matcher(title).find() || clockMeridiem.matcher(title).find()

    /** "MLB,NFL,..." csv plus an optional list → set; empty/blank entries are skipped. */
    fun hiddenSet(csv: String?, list: List<String>?): LinkedHashSet<String> {
        val set = LinkedHashSet<String>()
        if (csv != null && csv.isNotBlank()) {
            // Entries are trimmed and empty ones skipped. Duplicates are dropped case-sensitively,
            // and first-seen order is kept.
            for (s in csv.split(',')) if (s.trim().isNotEmpty()) set.add(s.trim())
        }
        list?.forEach { if (it.isNotBlank()) set.add(it.trim()) }
        return set
    }

    fun isHidden(section: String?, hidden: Set<String>): Boolean {
        if (section == null || hidden.isEmpty()) return false
        // The match is case-insensitive, but a null section is never hidden.
        for (h in hidden) if (h.equals(section, true)) return true
        return false
    }

    /** Display names for the Sports picker and fixture grouping. */
    fun label(s: String?): String = when (s) {
        "Football" -> "Soccer / Fútbol"
        "American Football" -> "NFL / Football"
        "Ice Hockey" -> "NHL"
        "Basketball" -> "NBA"
        "Baseball" -> "MLB"
        "Motorsport" -> "F1 / Motorsport"
        "Other", null, "" -> "Other"
        else -> s
    }

    /** Does this entry look like a sports event rather than a network slot,
     *  filler programming or a placeholder title? */
    fun isPackageEvent(title: String, group: String?): Boolean {
        // Placeholder titles are not events.
        val tl = title.trim().lowercase()
        if (tl.length < 3 || tl == "tba" || tl == "n/a") return false
        // Filler programming: paid programs, shopping, dead air, guide placeholders.
        if ("paid program" in tl || "programación pagada" in tl ||
            "programacion pagada" in tl || "infomercial" in tl ||
            "home shopping" in tl || "teletienda" in tl || "off air" in tl ||
            "no information" in tl || "sin información" in tl ||
            "sin informacion" in tl) return false
        // Too short, or a bare header ending in a colon.
        val tt = title.trim()
        if (tt.length < 4 || tt.endsWith(":") || Regex(":\\s*$").containsMatchIn(tt)) return false
        // After a "Brand:" prefix, the rest (minus clock and date) needs at least 4 letters.
        val idx = tt.indexOf(':')
        if (idx >= 0) {
            // The clock and the parenthesised date are stripped first. For "ESPN: @ 7:00", nothing
            // with letters is left, so it returns false.
            val remainder = tt.substring(idx + 1).trim()
                .replace(Regex("@\\s*\\d{1,2}:\\d{2}.*$"), "")
                .replace(Regex("\\(\\d{4}-\\d{2}-\\d{2}[^)]*\\)"), "")
            val textLen = remainder.count { it.isLetter() }
            if (textLen < 4) return false
        }
        // A matchup shape or an explicit clock makes it an event.
        if (looksLikeEventCore(ChannelMatch.fold(title)) || hasClock(title)) return true
        // In sports package feeds, bare network names are programming, not events.
        if (isSportsPackageGroup(group ?: "")) {
            val tNorm = ChannelMatch.fold(title)
            // A "usa " prefix is dropped, so "USA ESPN" compares as the network "espn".
            val head = if (tNorm.startsWith("usa ")) tNorm.substring(4).trim() else tNorm
            for (n in networkExact) {
                // A network name followed by more words, such as "espn deportes hd", is still a
                // network unless the whole text has a matchup shape.
                if (head == n || (head.startsWith("$n ") && !looksLikeEventCore(head))) return false
            }
            return hasClock(title)
        }
        return false
    }

    /** Shape of a real event title: "A vs B", "A @ B" or a live marker. */
    fun looksLikeEventCore(tFold: String): Boolean {
        // "a vs b" is the shortest matchup, at 6 characters.
        if (tFold.length < 6) return false
        if (tFold.contains(" vs ") || tFold.contains(" versus ") || tFold.contains(" vs. ")) return true
        val at = tFold.indexOf(" @ ")
        if (at > 0) {
            val left = tFold.substring(0, at).trim()
            val right = tFold.substring(at + 3).trim()
            // "Saturday @ 7:00pm" is a time slot, not a matchup.
            if ((right.isEmpty() || !right[0].isDigit()) &&
                left.any { it.isLetter() } && right.any { it.isLetter() }) return true
        }
        if (tFold.contains(" en vivo") || tFold.startsWith("live ")) return true
        return false
    }

    /** Channel names that are networks, not events. */
    val networkExact = listOf(
        "espn", "espn2", "espnu", "espn deportes", "fs1", "fs2",
        "fox", "fox sports", "tnt", "tbs", "trutv",
        "nba tv", "nbatv", "mlb network", "nfl network", "nhl network",
        "golf channel", "tennis channel", "bein", "dazn",
        "nfl redzone", "nfl red zone", "ufc channel",
    )

    /**
     * The meridiem is optional after "@", while clockMeridiem requires it. A bare "3:05" without
     * "@" is not a clock.
     */
    val clockAt: Pattern = Pattern.compile("@\\s*(\\d{1,2}):(\\d{2})\\s*(a\\.?m\\.?|p\\.?m\\.?)?\\s*(e[ds]?t|p[ds]?t|c[ds]?t|utc|gmt)?", Pattern.CASE_INSENSITIVE)
    val clockMeridiem: Pattern = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*(a\\.?m\\.?|p\\.?m\\.?)\\s*(e[ds]?t|p[ds]?t|c[ds]?t|utc|gmt)?", Pattern.CASE_INSENSITIVE)

    fun isSportsPackageGroup(name: String): Boolean {
        // A package hint alone is enough. A general group hint also needs "event".
        if (packageHints.any { name.contains(it, true) }) return true
        // bare provider names count only for packages ("ESPN" vs "ESPN Events")
        return groupHints.any { name.contains(it, true) } && name.contains("event", true)
    }

    /** Is the section (null/empty counts as "Other") in the user's hidden set? */
    fun isUserHidden(section: String?, user: Set<String>): Boolean {
        if (user.isEmpty()) return false
        // Unlike isHidden, a null or empty section is treated as "Other" here.
        val s = if (section.isNullOrEmpty()) "Other" else section
        return user.any { it.equals(s, true) }
    }

    /**
     * Best-effort epoch ms kickoff from texts like "@ 3:00pm ET" or "3:05 pm".
     * Returns null if not recognized.
     *
     * [nowMillis] picks the calendar day the clock time is placed on.
     */
    fun kickoffMillis(title: String, nowMillis: Long): Long? {
        var matcher = clockAt.matcher(title)
        if (!matcher.find()) {
            matcher = clockMeridiem.matcher(title)
            if (!matcher.find()) return null
        }
        var hour = matcher.group(1)?.toIntOrNull() ?: return null
        val minute = matcher.group(2)?.toIntOrNull() ?: 0
        val meridiem = (matcher.group(3) ?: "").lowercase().replace(".", "")
        val tz = (matcher.group(4) ?: "").lowercase()

        // This converts 12-hour time to 24-hour time: "3:05 pm" becomes 15:05 and "12:30 am"
        // becomes 0:30. Without a meridiem the hour is taken as 24-hour, so "@ 7:30" means 07:30.
        if (meridiem.startsWith("p") && hour < 12) hour += 12
        if (meridiem.startsWith("a") && hour == 12) hour = 0
        // Out-of-range times such as "@ 25:00" are rejected instead of rolling over.
        if (hour !in 0..23 || minute !in 0..59) return null

        // EST and EDT both map to the New York region, which applies daylight saving itself. With
        // no zone suffix, the device zone is used.
        val zone = when {
            tz == "utc" || tz == "gmt" -> TimeZone.getTimeZone("UTC")
            tz.startsWith("e") -> TimeZone.getTimeZone("America/New_York")
            tz.startsWith("p") -> TimeZone.getTimeZone("America/Los_Angeles")
            tz.startsWith("c") -> TimeZone.getTimeZone("America/Chicago")
            else -> TimeZone.getDefault()
        }

        // The time is placed on nowMillis's day in that zone. A kickoff already past is not moved
        // to tomorrow, so the result can be earlier than nowMillis.
        return Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** Display order for sports/sections (lower = earlier). Explicit sections
     *  sort before the generic sport groups; "Other" always last. */
    fun sectionOrder(section: String?): Int {
        // Null or empty ranks the same as "Other": 8 + 11 = 19, the last slot.
        if (section.isNullOrEmpty()) return names.size + sectionOrderList.size
        val explicitIdx = sectionOrderList.indexOfFirst { it.equals(section, true) }
        if (explicitIdx >= 0) return explicitIdx
        val base = sectionOrderList.size
        if (section.equals("Other", true)) return base + names.size
        val i = names.indexOfFirst { it.equals(section, true) }
        // Explicit sections take 0–7 and named sports take 8–18. An unknown section takes 18, so
        // it still sorts before "Other".
        return base + if (i >= 0) i else names.size - 1
    }

    /** Term found not preceded/followed by a letter or digit (so "f1" doesn't match "proof1"). */
    fun String.word(term: String): Boolean {
        var i = indexOf(term)
        while (i >= 0) {
            val beforeOk = i == 0 || !this[i - 1].isLetterOrDigit()
            val after = i + term.length
            val afterOk = after >= length || !this[after].isLetterOrDigit()
            if (beforeOk && afterOk) return true
            // The search resumes after a rejected hit, so later occurrences are still checked.
            i = indexOf(term, i + term.length)
        }
        return false
    }
}
