package tv.medellin.mdetv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.medellin.mdetv.data.Settings

// UI translation. Loads assets/i18n/es.json and applies it in two steps: the exact
// map first, then ordered placeholder patterns (translate the static phrasing around
// each value; the values themselves pass through unchanged).
object I18n {
    @Volatile var spanish = false; private set
    // Locale for formatting: Spanish when `spanish`, English for an explicit "en",
    // otherwise the device locale.
    @Volatile var locale: Locale = Locale.getDefault(); private set
    // Bumped by init() so that observers recompute once the language has changed.
    var generation by mutableIntStateOf(0)
        private set

    private var exact: Map<String, String> = emptyMap()
    private var patterns: List<Pair<Regex, String>> = emptyList()
    private val seen = ConcurrentHashMap<String, String>()

    // Build "^" + tokens.map(quote).join("(.+?)") + "$" and match the whole string
    // with DOTALL, so each {n} placeholder captures its value.
    private fun compilePattern(src: String): Regex {
        val ph = Pattern.compile("\\{\\d+\\}")
        val m = ph.matcher(src)
        val toks = if (!m.find()) listOf(src) else ArrayList<String>().apply {
            var last = 0
            do { add(src.substring(last, m.start())); last = m.end() } while (m.find())
            add(src.substring(last))
        }
        // "Episode {0}" becomes ^\QEpisode \E(.+?)$. The anchors force the lazy groups to cover
        // the whole string.
        val re = "^" + toks.joinToString("(.+?)") { Pattern.quote(it) } + "$"
        return Pattern.compile(re, Pattern.DOTALL).toRegex()
    }

    // settings["locale"] = "auto" (or unset) follows the device locale (a Spanish-locale
    // device -> Spanish, otherwise English); an explicit "es"/"en" overrides.
    // Can be called again to switch the language.
    fun init(ctx: Context, settings: Settings) {
        val choice = settings.raw("locale") // "auto" (default, follow the device) | "en" | "es"
        // Clears the previous language's cache and maps so that switching never serves stale
        // translations.
        seen.clear(); exact = emptyMap(); patterns = emptyList()
        spanish = when (choice) {
            "es" -> true
            "en" -> false
            else -> Locale.getDefault().language == "es" // auto: follow the device
        }
        locale = when {
            spanish -> Locale.forLanguageTag("es")
            choice == "en" -> Locale.ENGLISH
            else -> Locale.getDefault()
        }
        // This is bumped in the English case too, so observers drop any Spanish text.
        generation++
        if (!spanish) return
        try {
            // Top-level keys starting with "_" are skipped. Keys without "{" are exact
            // translations; keys containing "{0}" become placeholder patterns.
            val root = Json.parseToJsonElement(
                ctx.assets.open("i18n/es.json").bufferedReader().use { it.readText() }
            ) as JsonObject
            val translations = LinkedHashMap<String, String>()
            root.filterKeys { !it.startsWith("_") }.forEach { (k, v) ->
                translations[k] = v.jsonPrimitive.content
            }
            exact = translations.filterKeys { !it.contains("{") }
            // Longer source keys are tried first, so a specific pattern wins over a shorter one
            // that also matches. Keys with "{" but no "{0}" land in neither map.
            patterns = translations.filterKeys { it.contains("{0}") }
                .toList().sortedByDescending { it.first.length }
                .mapNotNull { (src, tmpl) ->
                    try {
                        compilePattern(src) to tmpl
                    } catch (e: Exception) {
                        Log.w("MDETV", "i18n skip pattern $src", e)
                        null
                    }
                }
            Log.i("MDETV", "i18n es loaded keys=${exact.size} patterns=${patterns.size} choice=$choice")
        } catch (e: Exception) {
            Log.e("MDETV", "i18n load failed choice=$choice", e)
            // exact was emptied above, so this holds only when loading failed before the exact map
            // was assigned. Spanish stays on if exact entries were loaded.
            if (exact.isEmpty()) {
                // fall back to English
                spanish = false
                locale = Locale.getDefault()
            }
        }
    }

    // Called at each UI label render site. Returns s unchanged when nothing matches;
    // results (including misses) are cached up to 5000 entries.
    fun t(s: String): String {
        // Empty and one-character strings skip lookup and caching.
        if (!spanish || s.length < 2) return s
        exact[s]?.let { return it }
        seen[s]?.let { return it }
        var out = s
        for ((re, tmpl) in patterns) {
            val m = re.matchEntire(s) ?: continue
            out = tmpl
            // Capture group i+1 fills {i}: "Episode {0} of {1}" on "Episode 3 of 10" gives groups
            // "3" and "10".
            m.groupValues.drop(1).forEachIndexed { i, g -> out = out.replace("{$i}", g) }
            break
        }
        // Once the cache is full, new strings are still translated but not stored. Nothing is
        // evicted until init() runs again.
        if (seen.size < 5000) seen[s] = out
        return out
    }
}
