/*
 * Shared remote helpers take the box past the splash and activation and into Settings; other tests
 * reuse them. The test here picks a theme, then switches the language, which brings up a new
 * activity that reopens Settings. The chosen theme must survive that restart, and a second pick
 * must still work on the Spanish screen. The helpers only send keys and wait, so they depend on
 * the current layout of the rail and menus.
 */
package tv.medellin.mdetv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvRemote
import tv.medellin.mdetv.ui.C
import tv.medellin.mdetv.ui.Themes

/** Past the splash, activates with the panel's code and lets the playlist load. */
internal fun TvRemote.activate(app: MdetvApp = box.get().app) {
    // The code is typed only after both the splash has finished and the app asks for a code.
    passUntil { box.get().splashDone && app.activation == MdetvApp.Activation.NEEDS_CODE }
    pass(500)
    text("1234"); key("ENTER"); key("OK")
    // The return value of passUntil is ignored here, so a playlist that never loads only fails
    // later in the caller.
    passUntil(20_000) { app.groups.isNotEmpty() }
    pass(1000)
}

/** Activates, then opens Settings, the guide rail's last entry. */
internal fun TvRemote.openSettings(app: MdetvApp) {
    activate(app)
    key("MENU"); pass(500)
    // Two Lefts reach the rail and ten Downs reach its last entry, which ties this helper to the
    // rail's length.
    repeat(2) { key("DPAD_LEFT") }
    repeat(10) { key("DPAD_DOWN") }
    key("OK"); pass(500)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi", application = TestApp::class)
class SettingsTest {
    private fun TvRemote.pickSecondTheme() = listOf("DPAD_DOWN", "OK", "DPAD_DOWN", "OK", "DPAD_DOWN", "OK").forEach { key(it) }

    @Test
    fun aPickedThemeStaysAndEspanolReopensSettingsInSpanish() {
        val tv = TvRemote()
        val app = tv.box.get().app
        tv.openSettings(app)
        tv.pickSecondTheme() // Customization › Theme › Daylight
        assertEquals("daylight", app.settings.raw("default_app_theme"))
        assertEquals(Themes.Daylight, C.palette(app.settings))

        val before = tv.box.get()
        listOf("DPAD_UP", "OK", "DPAD_DOWN", "DPAD_DOWN", "OK").forEach { tv.key(it) } // Language › Español
        // The new activity is detected by identity, and the reopen flag reading "false" shows that
        // the reopen has been used up.
        assertTrue(tv.passUntil { tv.box.get() !== before && app.settings.raw("mdetv_reopen_settings") == "false" })
        assertEquals("Ajustes", I18n.t("Settings"))
        assertEquals("daylight", app.settings.raw("default_app_theme"))
        tv.pass(1000)
        tv.pickSecondTheme() // the reopened screen is Settings: Personalización › Tema › Violeta
        assertEquals("violet", app.settings.raw("default_app_theme"))
    }
}
