// Stand-in for android.graphics.Canvas.drawText(String, Float, Float, Paint) on the native canvas: in Compose's
// JVM build DrawScope's nativeCanvas is a Skia canvas, so this draws the text with Skia using the Android
// Paint's colour, anti-aliasing, text size, bold/italic style and alignment.
package androidx.compose.ui.graphics

import android.graphics.Paint
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

fun org.jetbrains.skia.Canvas.drawText(s: String, x: Float, y: Float, paint: Paint) {
    val style = paint.typeface?.style ?: 0
    val bold = paint.isFakeBoldText || style and android.graphics.Typeface.BOLD != 0
    val italic = style and android.graphics.Typeface.ITALIC != 0
    val font = Font(FontMgr.default.matchFamilyStyle("sans-serif", when {
        bold && italic -> FontStyle.BOLD_ITALIC
        bold -> FontStyle.BOLD
        italic -> FontStyle.ITALIC
        else -> FontStyle.NORMAL
    }), paint.textSize)
    val skiaPaint = org.jetbrains.skia.Paint().apply {
        color = paint.color
        isAntiAlias = paint.isAntiAlias
    }
    // Android measures x from the text's left, centre or right edge according to the alignment.
    val width = font.measureTextWidth(s, skiaPaint)
    val left = when (paint.textAlign) {
        Paint.Align.CENTER -> x - width / 2f
        Paint.Align.RIGHT -> x - width
        else -> x
    }
    drawString(s, left, y, font, skiaPaint)
}
