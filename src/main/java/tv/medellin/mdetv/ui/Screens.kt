package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Focusable text chip with a click action and an optional long-press action. */
@Composable
fun ControlChip(
    label: String, modifier: Modifier = Modifier,
    onLongPress: (() -> Unit)? = null, onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // True from the first select KeyDown until release or a fired long press; it suppresses
    // repeats and the click on release.
    var selectHeld by remember { mutableStateOf(false) }
    Text(
        label,
        modifier = modifier.clip(RoundedCornerShape(10.dp))
            .background(if (focused) C.current.brandHi else C.current.surfaceHi)
            .border(2.dp, if (focused) C.current.text else Color.Transparent, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (onLongPress != null) Modifier.onSelectLongPress { selectHeld = false; onLongPress() }
                else Modifier,
            )
            .onPreviewKeyEvent { ev ->
                val isSelect = ev.key == Key.DirectionCenter || ev.key == Key.Enter ||
                    ev.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_SELECT
                // Keys other than select pass through, so focus navigation keeps working.
                if (!isSelect) return@onPreviewKeyEvent false
                when (ev.type) {
                    // Hardware key repeat sends more KeyDowns while select is held; only the first
                    // counts and the rest are consumed. Without a long-press action the click
                    // fires here, on press; with one, the first KeyDown returns false so the
                    // long-press handlers still see it.
                    KeyEventType.KeyDown -> if (!selectHeld) {
                        selectHeld = true
                        if (onLongPress == null) { onClick(); true } else false
                    } else true
                    // A long press clears selectHeld, so its release does not also click.
                    KeyEventType.KeyUp -> {
                        val wasHeld = selectHeld
                        selectHeld = false
                        // With a long-press action, the click happens on release, and only if no
                        // long press cleared selectHeld; the release is consumed either way.
                        if (onLongPress != null) { if (wasHeld) onClick(); true } else false
                    }
                    else -> isSelect
                }
            }
            .then(
                if (onLongPress != null) Modifier.combinedClickable(onLongClick = onLongPress, onClick = onClick)
                else Modifier.clickable(onClick = onClick),
            )
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = C.current.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Playlist drawer over a scrim; the first entry takes focus when shown. */
@Composable
fun Drawer(
    entries: List<MenuEntry>,
    header: @Composable () -> Unit = {},
) {
    // Remembered so the same requester stays attached to the first row across recompositions.
    val firstFocus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(C.scrim), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.width(400.dp).fillMaxHeight().background(C.current.bg).padding(16.dp, 10.dp),
        ) {
            header()
            Column(Modifier.padding(bottom = 4.dp)) {
                Eyebrow("Your playlists")
                Title("Playlists", 20)
            }
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Only the first row gets the requester, so the initial focus lands on it.
                entries.forEachIndexed { i, e ->
                    FocusRow(
                        (if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                            .then(
                                if (e.onLongPress != null) Modifier.onSelectLongPress { e.onLongPress?.invoke() }
                                else Modifier,
                            ),
                        false,
                        e.run,
                        null,
                        true,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                pinGlyph(e.pin), color = C.current.text, fontSize = 14.sp,
                                modifier = Modifier.width(22.dp),
                            )
                            // The weight lets the name take the leftover width, keeping the
                            // chevron at the row's end.
                            Text(e.name, color = C.current.text, fontSize = 15.sp, modifier = Modifier.weight(1f), maxLines = 1)
                            Text("›", color = C.current.textDim, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
    // requestFocus throws if the requester is attached to no node, as when entries is empty;
    // runCatching turns that into a no-op.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
}
