/*
 * Turns stored caption settings into fixed option names, steps a setting to its next option, and
 * paints a Media3 SubtitleView from them. Older stored values, such as numbers or hex colours, are
 * mapped to those names. apply paints right away, then hooks the view once so it is repainted with
 * the same Settings when attached and on system caption-style changes. paint turns off embedded
 * styles and font sizes, so only these settings decide how captions look.
 */
package tv.medellin.mdetv.player

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.accessibility.CaptioningManager
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import tv.medellin.mdetv.data.Settings

/**
 * Caption LOOKS - the size/color/background controls, applied to the player's SubtitleView.
 */
object CaptionLooks {

    val Sizes = listOf("small", "medium", "large", "xlarge")
    val Backgrounds = listOf("off", "black", "semi")
    val Colors = listOf("white", "yellow")

    /**
     * Older numeric sizes are mapped, e.g. "52" -> "large"; any other value, including an empty
     * one, becomes "small".
     */
    fun size(v: String): String = when (v) { "medium", "44" -> "medium"; "large", "52" -> "large"; "xlarge", "60", "72" -> "xlarge"; else -> "small" }
    fun sizeLabel(v: String): String = when (size(v)) { "medium" -> "Medium"; "large" -> "Large"; "xlarge" -> "Extra large"; else -> "Small" }
    /**
     * Matching ignores case, and any unknown value becomes "black".
     */
    fun background(v: String): String = when (v.lowercase()) { "semi", "semi-black", "#333333" -> "semi"; "off", "none", "false", "transparent" -> "off"; else -> "black" }
    fun bgLabel(v: String): String = when (background(v)) { "off" -> "Off"; "semi" -> "Semi-black"; else -> "Black" }
    /**
     * Matching is case-sensitive, so "#ffff00" is read as white.
     */
    fun color(v: String): String = when (v) { "yellow", "#FFFF00", "#FFFFFF00" -> "yellow"; else -> "white" }

    fun cycle(s: Settings, key: String, options: List<String>): String {
        // Normalizing first lets an older stored value find its place in options.
        val current = when (key) {
            "subtitles_font_size" -> size(s.raw(key))
            "subtitles_font_color" -> color(s.raw(key))
            "subtitles_background" -> background(s.raw(key))
            else -> s.raw(key)
        }
        // A current value not found (index -1) counts as index 0, so the result is options[1]; a
        // found last entry wraps, e.g. Sizes "xlarge" (3) -> (3+1)%4 = 0 -> "small". options must
        // not be empty, or the modulo divides by zero.
        val next = options[(options.indexOf(current).let { if (it < 0) 0 else it } + 1) % options.size]
        // The normalized name is written back, replacing any older stored form.
        s.setRaw(key, next)
        return next
    }

    fun apply(view: SubtitleView, settings: Settings) {
        paint(view, settings)
        // Re-apply once the view is attached to the window, and again on any
        // system-wide caption-style change while it is attached; hooked only once per view.
        if (view.getTag(0x4D444543) != true) {
            // Any failure while hooking is swallowed, and the tag is still set at the end, so
            // hooking is not tried again for this view.
            try {
                val captions = view.context.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager
                val restyle = object : CaptioningManager.CaptioningChangeListener() {
                    override fun onFontScaleChanged(fontScale: Float) = paint(view, settings)
                    override fun onUserStyleChanged(userStyle: CaptioningManager.CaptionStyle) = paint(view, settings)
                    override fun onEnabledChanged(enabled: Boolean) = paint(view, settings)
                }
                // A detached view leaves the system service, so a closed player's view is neither kept nor repainted.
                view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) { paint(view, settings); captions?.addCaptioningChangeListener(restyle) }
                    override fun onViewDetachedFromWindow(v: View) { captions?.removeCaptioningChangeListener(restyle) }
                })
                // The attach callback fires only on later attaches, so a view that is already
                // attached is registered here.
                if (view.isAttachedToWindow) captions?.addCaptioningChangeListener(restyle)
            } catch (_: Throwable) {}
            view.setTag(0x4D444543, true)
        }
        Log.i("MDETV", "caption style bg=${settings.raw("subtitles_background")} " +
            "box=0x${Integer.toHexString(boxColor(settings.raw("subtitles_background")))} " +
            "api=${Build.VERSION.SDK_INT}")
    }

    fun boxColor(bgRaw: String): Int = when (background(bgRaw)) {
        "off" -> Color.TRANSPARENT
        "semi" -> 0xB3000000.toInt()
        else -> Color.BLACK
    }

    fun paint(view: SubtitleView, settings: Settings) {
        val fg = if (color(settings.raw("subtitles_font_color")) == "yellow") Color.YELLOW else Color.WHITE
        val box = boxColor(settings.raw("subtitles_background"))
        // Only "off" gives a fully transparent box, so only it switches to the outlined text.
        val useBox = Color.alpha(box) > 0

        view.visibility = View.VISIBLE
        view.setApplyEmbeddedStyles(false)
        view.setApplyEmbeddedFontSizes(false)
        // Text size is a fraction of the view's height.
        view.setFractionalTextSize(when (size(settings.raw("subtitles_font_size"))) {
            "small" -> 0.032f; "medium" -> 0.040f; "large" -> 0.053f; else -> 0.068f
        })
        view.setBottomPaddingFraction(0.08f)

        // Background off: no box, black outline around the text. Semi/black: the box
        // (as background and window colour) with no edge.
        val edge = if (useBox) CaptionStyleCompat.EDGE_TYPE_NONE else CaptionStyleCompat.EDGE_TYPE_OUTLINE
        val style = CaptionStyleCompat(
            fg, box, if (box == Color.TRANSPARENT) Color.TRANSPARENT else box,
            edge,
            Color.BLACK,
            null
        )
        view.setStyle(style)
    }
}
