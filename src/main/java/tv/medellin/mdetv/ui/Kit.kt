package tv.medellin.mdetv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.I18n
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.R

/** I18n's generation: Root provides it, and every [Text] reading it recomposes on a language change. */
val LocalI18nEpoch = compositionLocalOf { 0 }

/**
 * The text colour inside a focused [FocusRow], on the brand background: the palette's lighter of
 * its text and bg colours, as all three brands are dark.
 */
val LocalOnBrand = compositionLocalOf<Color?> { null }

/** material3's Text with [text] translated through [I18n.t]. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    val epoch = LocalI18nEpoch.current
    val shown = remember(text, epoch) { I18n.t(text) }
    val onBrand = LocalOnBrand.current
    androidx.compose.material3.Text(
        shown, modifier, if (onBrand != null && (color == C.current.text || color == C.current.dim)) onBrand else color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight,
        fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
        lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
        onTextLayout = onTextLayout, style = style,
    )
}

/** Running text; [dim] for secondary lines. */
@Composable
fun Body(text: String, dim: Boolean = false, size: Int = 16, centered: Boolean = false) {
    Text(
        text, color = if (dim) C.current.dim else C.current.text, fontSize = size.sp,
        textAlign = if (centered) TextAlign.Center else null,
    )
}

@Composable
fun Title(text: String, size: Int = 24) {
    Text(text, color = C.current.text, fontSize = size.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** The small capitals line over a title. */
@Composable
fun Eyebrow(text: String) {
    Text(text.uppercase(), color = C.current.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
}

/** A screen's title with its subtitle under it. */
@Composable
fun Header(title: String, sub: String) {
    Column(Modifier.padding(bottom = 12.dp)) {
        Title(title)
        if (sub.isNotEmpty()) Body(sub, true, 15)
    }
}

/** Empty space: [width] dp across in a row, [height] dp down in a column. */
@Composable
fun Gap(width: Int = 0, height: Int = 0) {
    Spacer(Modifier.size(width.dp, height.dp))
}

/** A small rounded label. */
@Composable
fun Pill(text: String) {
    Text(
        text, color = C.current.text, fontSize = 14.sp, maxLines = 1, softWrap = false,
        modifier = Modifier.background(C.current.surface.copy(alpha = 0.8f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

/**
 * A focusable row for the remote: OK or a tap runs [onClick], the release of Back runs [onBack]
 * when given (the press goes on to the screen's own Back), gaining focus runs [onFocus]. Focused it takes the brand colour, [selected] it is lit.
 */
@Composable
fun FocusRow(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
    onBack: (() -> Unit)? = null,
    fillWidth: Boolean = false,
    onFocus: (() -> Unit)? = null,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .onFocusChanged { if (it.isFocused != focused) { focused = it.isFocused; if (focused) onFocus?.invoke() } }
            .then(
                if (onBack != null) Modifier.onPreviewKeyEvent { ev ->
                    if (ev.key == Key.Back && ev.type == KeyEventType.KeyUp) onBack()
                    false
                } else Modifier,
            )
            .clickable(onClick = onClick)
            .background(
                when { focused -> C.current.brand; selected -> C.current.surfaceHi; else -> Color.Transparent },
                RoundedCornerShape(10.dp),
            )
            .then(focusBorder(10, if (focused) C.current.brandHi else Color.Transparent))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val onBrand = if (C.current.text.luminance() > C.current.bg.luminance()) C.current.text else C.current.bg
        CompositionLocalProvider(LocalOnBrand provides onBrand.takeIf { focused }) { content(focused) }
    }
}

/**
 * Runs [action] once when select (centre or Enter) is held until the key repeats; the repeats and
 * the release of that press are consumed, so the press does not also click.
 */
fun Modifier.onSelectLongPress(action: () -> Unit): Modifier = composed {
    var fired by remember { mutableStateOf(false) }
    onPreviewKeyEvent { ev ->
        if (ev.key != Key.DirectionCenter && ev.key != Key.Enter) return@onPreviewKeyEvent false
        val n = ev.androidKeyEvent
        when {
            ev.type == KeyEventType.KeyDown && n.repeatCount == 0 && !n.isLongPress -> { fired = false; false }
            ev.type == KeyEventType.KeyDown -> { if (!fired) { fired = true; action() }; true }
            ev.type == KeyEventType.KeyUp && fired -> { fired = false; true }
            else -> false
        }
    }
}

/** The glyph before a drawer entry: a dot when it is pinned. */
fun pinGlyph(pin: Boolean): String = if (pin) "•" else ""

private val brandCache = HashMap<String, ByteArray?>()

/**
 * The provider's branding image [key] from the control panel (branding/<key>.png) when it has
 * one, else the bundled drawable [res].
 */
@Composable
fun BrandImage(
    key: String, res: Int, modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit, contentDescription: String? = null,
) {
    var bytes by remember(key) { mutableStateOf(brandCache[key]) }
    LaunchedEffect(key) {
        if (key in brandCache) return@LaunchedEffect
        val b = withContext(Dispatchers.IO) { runCatching { MdetvApp.instance.control.downloadBranding("$key.png") }.getOrNull() }
        brandCache[key] = b
        bytes = b
    }
    val b = bytes
    if (b != null) AsyncImage(model = b, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    else Image(painterResource(res), contentDescription, modifier, contentScale = contentScale)
}

/** The app logo, [size] dp high. */
@Composable
fun Logo(size: Int) {
    BrandImage("logo", R.drawable.logo, Modifier.height(size.dp), contentDescription = "MDE Player")
}

/** Clock and date texts in the UI's language ([I18n.locale]). */
object Fmt {
    private var locale: Locale? = null
    private lateinit var h24: DateFormat
    private lateinit var h12: DateFormat
    private lateinit var dayF: DateFormat
    lateinit var dateTimeF: DateFormat
        private set

    init { sync() }

    /** Rebuilds the formats when the UI's language has changed. */
    fun sync() {
        val l = I18n.locale
        if (l == locale) return
        locale = l
        h24 = SimpleDateFormat("HH:mm", l)
        h12 = SimpleDateFormat("h:mm a", l)
        dayF = SimpleDateFormat("EEE d MMM", l)
        dateTimeF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, l)
    }

    /** "21:05", or "9:05 PM" with [ampm] (the normal_clock setting). */
    fun hm(ms: Long, ampm: Boolean): String { sync(); return (if (ampm) h12 else h24).format(Date(ms)) }

    /** "Mon 16 Dec". */
    fun day(ms: Long): String { sync(); return dayF.format(Date(ms)) }
}

/** Where a screen's action leads: another screen. */
typealias Dest = tv.medellin.mdetv.Screen
