// Stand-in for Media3's SubtitleView: a plain View that keeps the caption look set on it (it draws no
// captions: the stand-in player decodes none).
package androidx.media3.ui

import android.content.Context
import android.view.View

class SubtitleView(context: Context) : View(context) {
    private var style: CaptionStyleCompat? = null
    private var fractionalTextSize = 0f
    private var bottomPaddingFraction = 0f
    private var applyEmbeddedStyles = true
    private var applyEmbeddedFontSizes = true

    fun setStyle(style: CaptionStyleCompat) {
        this.style = style
    }

    fun setFractionalTextSize(fractionOfHeight: Float) {
        fractionalTextSize = fractionOfHeight
    }

    fun setBottomPaddingFraction(bottomPaddingFraction: Float) {
        this.bottomPaddingFraction = bottomPaddingFraction
    }

    fun setApplyEmbeddedStyles(applyEmbeddedStyles: Boolean) {
        this.applyEmbeddedStyles = applyEmbeddedStyles
    }

    fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean) {
        this.applyEmbeddedFontSizes = applyEmbeddedFontSizes
    }
}
