package tv.medellin.mdetv.data

/**
 * channel and section may be null.
 */
data class SportEvent(
    val sport: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val live: Boolean,
    val channel: Channel?,
    val outlets: String,
    val section: String?,
)

/**
 * The sports events on [channels] from the guide between three hours ago and twelve ahead (on a
 * sports package feed the channel's own name is the event), one entry per event: the same
 * matchup on several channels is listed once with every outlet. Hidden sections are left out, and
 * the rest are ordered by section, then by start.
 */
fun sportEvents(channels: List<Channel>, epg: Epg, hidden: Set<String>, userHidden: Set<String>, now: Long): List<SportEvent> {
    val fixtures = ArrayList<Pair<SportFixture, MutableList<Channel>>>()
    fun add(title: String, group: String, start: Long, stop: Long, ch: Channel) {
        if (!SportFilter.isPackageEvent(title, group)) return
        val sport = SportFilter.classify(title, group) ?: "Other"
        val same = fixtures.firstOrNull { (f, _) -> f.sport == sport && f.start == start && ChannelMatch.titleOverlap(f.title, title) }
        if (same != null) { same.first.networks += ch.name; same.second += ch; return }
        fixtures += SportFixture(sport, title, start, stop, start <= now && now < stop, arrayListOf(ch.name)) to mutableListOf(ch)
    }
    for (ch in channels) {
        if (SportFilter.isSportsPackageGroup(ch.group)) {
            val start = SportFilter.kickoffMillis(ch.name, now) ?: continue
            add(ch.name, ch.group, start, start + 3 * 3_600_000L, ch)
        } else for (p in epg.programmes(ch)) {
            if (p.stop > now - 3 * 3_600_000L && p.start < now + 12 * 3_600_000L) add(p.title, ch.group, p.start, p.stop, ch)
        }
    }
    return fixtures.map { (f, chs) ->
        SportEvent(f.sport, f.title, f.start, f.stop, f.live, chs.first(), f.networks.joinToString(", "), sportSection(f.sport, f.title, chs.first().group))
    }.filter { !SportFilter.isHidden(it.section, hidden) && !SportFilter.isUserHidden(it.section, userHidden) }
        .sortedWith(compareBy({ SportFilter.sectionOrder(it.section) }, { it.start }))
}

/**
 * The section an event lists under, one of [SportFilter.hideToggles]: the explicit one its package
 * group or [sport] stands for, else its sport ("Other" when none was found).
 */
fun sportSection(sport: String, title: String, group: String?): String {
    val g = group.orEmpty().lowercase()
    return when {
        "ppv" in g -> "PPV"
        "espn" in g && "event" in g -> "ESPN specials"
        sport == "Basketball" -> "NBA"
        sport == "Baseball" -> "MLB"
        sport == "Ice Hockey" -> "NHL"
        sport == "American Football" -> "NFL"
        sport == "Fighting" -> if ("box" in "$title $g".lowercase()) "Boxing" else "MMA"
        else -> sport
    }
}
