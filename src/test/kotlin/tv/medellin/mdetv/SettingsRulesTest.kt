/*
 * Unit tests on a plain Application check four things: translation lookup, how Settings reads and
 * merges remote values, how caption choices map to looks, and how release versions compare. Each
 * test builds its own Settings over the Robolectric context. The translation test changes the JVM
 * default locale and the shared I18n state, so its finally block puts both back.
 */
package tv.medellin.mdetv

import android.app.Application
import android.graphics.Color
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.medellin.mdetv.data.Settings
import tv.medellin.mdetv.player.CaptionLooks

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class SettingsRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun i18nTranslatesExactStringsThenTheLongestPatternOnlyInSpanish() {
        val s = Settings(ctx)
        // I18n.init runs again after every locale change, because the test relies on it to read
        // the new setting.
        s.setRaw("locale", "es"); I18n.init(ctx, s)
        assertEquals("Ajustes", I18n.t("Settings"))
        // The pattern's two holes take 3 and 10 in the order they appear.
        assertEquals("Episodio 3 de 10", I18n.t("Episode 3 of 10")) // over "Episode {0}"
        assertEquals("Interno  ·  1.5 GB libres de 32.0 GB", I18n.t("Internal  ·  1.5 GB free of 32.0 GB"))
        // A string with no entry and no matching pattern comes back unchanged.
        assertEquals("Noticias Medellín", I18n.t("Noticias Medellín"))
        // Every Spanish entry must keep exactly the sorted {n} holes of its key, so a translation
        // never drops or adds an argument; keys starting with "_" are skipped.
        Json.parseToJsonElement(ctx.assets.open("i18n/es.json").reader().readText()).jsonObject.forEach { (k, v) ->
            val holes = { t: String -> Regex("\\{\\d+\\}").findAll(t).map { it.value }.sorted().toList() }
            if (!k.startsWith("_")) assertEquals(k, holes(k), holes(v.toString()))
        }
        s.setRaw("locale", "en"); I18n.init(ctx, s)
        assertEquals("Settings", I18n.t("Settings"))
        // Locale.setDefault is process-wide, so the device locale is saved and restored for the
        // tests that follow.
        val device = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("es-CO"))
            // With "auto", the es-CO default locale is expected to switch I18n to Spanish.
            s.setRaw("locale", "auto"); I18n.init(ctx, s)
            assertTrue(I18n.spanish)
        } finally {
            Locale.setDefault(device); I18n.init(ctx, s)
        }
    }

    @Test
    fun settingsReadDefaultsAndApplyRemoteMergesAllButLocalOnlyKeys() {
        val s = Settings(ctx)
        // A known key that is unset reads as its default, and an unknown key reads as the empty
        // string.
        assertEquals("5", s.raw("popup_hide_interval"))
        assertEquals("", s.raw("no_such_key"))
        // A stored value that is not a number does not throw; it reads as 22.
        s.setRaw("clock_size", "abc"); assertEquals(22, s.int("clock_size"))
        // Only the exact text "true" reads as true, so "TRUE" is false.
        s.setRaw("normal_clock", "TRUE"); assertFalse(s.bool("normal_clock"))
        val heard = ArrayList<String>()
        s.listeners += { heard += it }
        s.applyRemote(Json.parseToJsonElement(
            """{"normal_clock": true, "popup_hide_interval": 10, "hide_sports_list": ["NBA"], "default_app_theme": "default",
               "mdetv_conn_warn": "false", "mdetv_last_channel": "x", "mdetv_control_token": "t", "mdetv_reopen_settings": "true"}""",
        ).jsonObject)
        // Only three keys are announced, in input order, and the theme key is not among them. The
        // four mdetv_ keys are not taken: conn_warn still reads "true" and the other two stay
        // empty. The number 10 is stored as "10" and the array as its JSON text.
        assertEquals(listOf("normal_clock", "popup_hide_interval", "hide_sports_list"), heard)
        assertEquals(listOf("true", "10", "[\"NBA\"]", "true", "", ""),
            listOf("normal_clock", "popup_hide_interval", "hide_sports_list", "mdetv_conn_warn", "mdetv_last_channel", "mdetv_reopen_settings").map(s::raw))
    }

    @Test
    fun captionLooksMapStoredValuesToTheirLooks() {
        // 60 and 72 both reach xlarge, and a value that is not recognised, such as "huge", falls
        // back to small, the same as empty.
        assertEquals(listOf("small", "medium", "large", "xlarge", "xlarge", "small"), listOf("", "44", "52", "60", "72", "huge").map(CaptionLooks::size))
        assertEquals(listOf("semi", "off", "off", "black"), listOf("Semi-Black", "NONE", "transparent", "#000000").map(CaptionLooks::background))
        assertEquals(listOf("yellow", "white"), listOf("#FFFFFF00", "Yellow").map(CaptionLooks::color))
        // Off is fully transparent, semi is a partly see-through black, and an empty value gives
        // opaque black.
        assertEquals(listOf(Color.TRANSPARENT, 0xB3000000.toInt(), 0xFF000000.toInt()), listOf("off", "semi", "").map(CaptionLooks::boxColor))
        val s = Settings(ctx)
        s.setRaw("subtitles_font_size", "60")
        assertEquals("small", CaptionLooks.cycle(s, "subtitles_font_size", CaptionLooks.Sizes)) // xlarge wraps round
        assertEquals("semi", CaptionLooks.cycle(s, "subtitles_background", CaptionLooks.Backgrounds)) // after the default, black
    }

    @Test
    fun aReleaseIsNewerOnlyWhenItsDottedVersionIsHigher() {
        // Parts compare as numbers from the left, and the first part that differs decides: 30
        // beats 29, and 1 beats 0 before the rest is looked at.
        assertTrue(Updater.newer("0.3.30", "0.3.29"))
        assertTrue(Updater.newer("1.0", "0.9.9"))
        assertFalse(Updater.newer("0.3.29", "0.3.29"))
        // A missing trailing part does not make the longer version older, and equal versions are
        // never newer.
        assertFalse(Updater.newer("0.3", "0.3.0"))
        assertFalse(Updater.newer("0.3.9", "0.3.10"))
    }
}
