/*
 * Turns channel and event names into comparable lowercase text and checks whether two titles share
 * words. fold lowercases the text, turns punctuation into single spaces, drops quality tags and
 * strips leading country codes. tokens splits the folded text and keeps words of four or more
 * characters. titleOverlap intersects two token sets. The object holds no mutable state, so calls
 * can come in any order.
 */
package tv.medellin.mdetv.data

object ChannelMatch {
  // Canonical channel names and their known variants.
  private val aliases = listOf(
    "espn deportes" to listOf("espn deportes"),
    "espn2" to listOf("espn2", "espn 2"),
    "espnu" to listOf("espnu", "espn u"),
    "espn plus" to listOf("espn plus", "espn+"),
    "espn" to listOf("espn"),
    "fs1" to listOf("fs1", "fox sports 1"),
    "fs2" to listOf("fs2", "fox sports 2"),
    "fox sports" to listOf("fox sports"),
    "fox" to listOf("fox"),
    "nfl network" to listOf("nfl network", "nfln", "nfl tv"),
    "nba tv" to listOf("nba tv", "nbatv"),
    "mlb network" to listOf("mlb network", "mlbn", "mlb tv"),
    "nhl network" to listOf("nhl network", "nhln"),
    "usa net" to listOf("usa network", "usa net"),
    "usa" to listOf("usa network", "usa net"),
    "cbs sports" to listOf("cbs sports", "cbssn"),
    "nbc sports" to listOf("nbc sports", "nbcsn"),
    "tnt sports" to listOf("tnt sports"),
    "tnt" to listOf("tnt"),
    "tbs" to listOf("tbs"),
    "trutv" to listOf("trutv", "tru tv"),
    "abc" to listOf("abc"),
    "cbs" to listOf("cbs"),
    "nbc" to listOf("nbc"),
    "universo" to listOf("universo"),
    "tudn" to listOf("tudn"),
    "univision" to listOf("univision"),
    "unimas" to listOf("unimas", "uni mas"),
    "telemundo" to listOf("telemundo"),
    "bein" to listOf("bein"),
    "dazn" to listOf("dazn"),
    "golf channel" to listOf("golf channel"),
    "tennis channel" to listOf("tennis channel"),
    "sky sports" to listOf("sky sports"),
    "prime video" to listOf("prime video", "amazon prime", "amazon"),
    "peacock" to listOf("peacock"),
    "paramount" to listOf("paramount"),
    "apple tv" to listOf("apple tv"),
    "msg" to listOf("msg"),
  )

  /**
   * Returns an empty string for null or blank input. For example, "US: ESPN-2 HD" becomes "us espn
   * 2 hd", then "us espn 2" once the tag goes, then "espn 2" once the prefix goes.
   */
  fun fold(s: String?): String {
    if (s.isNullOrBlank()) return ""
    val sb = StringBuilder()
    var prevWasSpace = false
    for (ch in s.lowercase()) {
      if (ch.isLetterOrDigit()) {
        sb.append(ch)
        prevWasSpace = false
      } else if (!prevWasSpace && sb.isNotEmpty()) {
        sb.append(' ')
        prevWasSpace = true
      }
    }
    // Trimming drops the single space a trailing run of punctuation can leave behind.
    var out = sb.toString().trim()
    // Remove common quality/format tags.
    for (tag in listOf(" hd", " fhd", " 4k", " uhd", " hevc", " h265", " 50fps", " 60fps", " 1080p", " 720p")) {
      out = out.replace(tag, "")
    }
    out = out.trim()
    // Remove common country prefixes.
    for (p in listOf("us ", "uk ", "ca ", "eu ")) {
      // Prefixes are checked in list order, so "us uk x" loses both and becomes "x".
      if (out.startsWith(p)) out = out.substring(p.length)
    }
    return out.trim()
  }

  fun titleOverlap(a: String, b: String): Boolean {
    val ta = tokens(a)
    val tb = tokens(b)
    val inter = ta.intersect(tb)
    // Titles match if they share two tokens, or one token of at least six letters. "Lakers vs
    // Celtics" and "Celtics at Heat" match through "celtics".
    return inter.size >= 2 || inter.any { it.length >= 6 }
  }

  /**
   * Short words such as "vs" and "at" are dropped, so they never count toward a match.
   */
  fun tokens(title: String): HashSet<String> =
    fold(title).split(' ').filter { it.length >= 4 }.toHashSet()
}
