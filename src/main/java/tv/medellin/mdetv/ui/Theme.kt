package tv.medellin.mdetv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Settings

/** One [Palette]'s roles as Compose colours. */
class AppColors(p: Palette) {
    val bg = Color(p.bg.toULong())
    val surface = Color(p.surface.toULong())
    val surfaceHi = Color(p.surfaceHi.toULong())
    val brand = Color(p.brand.toULong())
    val brandHi = Color(p.brandHi.toULong())
    val accent = Color(p.accent.toULong())
    val text = Color(p.text.toULong())
    val dim = Color(p.dim.toULong())
    val danger = Color(p.danger.toULong())
    val icon = Color(p.icon.toULong())

    companion object {
        /** The palette in use, as [C.current]. */
        val current: AppColors get() = C.current

        /** Color's own text for a colour kept as a long (Palette.toString). */
        @JvmStatic fun text(color: Long): String = Color(color.toULong()).toString()

        /** The packed ARGB int of a colour kept as a long (Labels' paints). */
        @JvmStatic fun argb(color: Long): Int = Color(color.toULong()).toArgb()
    }
}

/**
 * The app's colours: the palette the `default_app_theme` setting picks ("daylight", "violet",
 * anything else Night), followed when the setting changes, and the scrim laid over pictures.
 */
object C {
    var current: AppColors by mutableStateOf(AppColors(palette(MdetvApp.instance.settings)))
        private set

    init {
        val settings = MdetvApp.instance.settings
        settings.listeners += { key -> if (key == "default_app_theme") current = AppColors(palette(settings)) }
    }

    fun palette(settings: Settings): Palette = when (settings.raw("default_app_theme")) {
        "daylight" -> Themes.Daylight
        "violet" -> Themes.Violet
        else -> Themes.Night
    }

    val bg get() = current.bg
    val surface get() = current.surface
    val surfaceHi get() = current.surfaceHi
    val brand get() = current.brand
    val brandHi get() = current.brandHi
    val accent get() = current.accent
    val text get() = current.text
    val dim get() = current.dim
    val danger get() = current.danger
    val icon get() = current.icon
    val scrim = Color(0x99000000)
}
