/*
 * Compose screens and controls for a remote-driven TV interface: focusable chips, a playlists
 * drawer, the playback info bar over video, device registration and activation, movie detail, an
 * up-next countdown, recent channels, recordings, the support session bar and the movie and series
 * library. Most screens create a FocusRequester for their first control, request focus from a
 * LaunchedEffect once composed, and pass the same requester to RefocusAfterSupportBar so focus can
 * come back after an overlay closes. State lives partly in MdetvApp, whose values are read during
 * composition, and partly in remembered local state. Remote keys are read in onPreviewKeyEvent, so
 * select, long press and arrow keys are handled before the inner clickable and focus navigation
 * see them.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import coil3.compose.AsyncImage
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.player.CaptionLooks
import tv.medellin.mdetv.player.PlayerHolder
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.medellin.mdetv.R
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.WatchEntry
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import java.util.Date
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.sorted
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import java.io.File
import tv.medellin.mdetv.data.RecordingExtensionFilter
import kotlinx.coroutines.delay
import tv.medellin.mdetv.data.RecordingStorage
import androidx.compose.foundation.layout.statusBarsPadding
import kotlinx.coroutines.android.awaitFrame
import tv.medellin.mdetv.control.SupportControl
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.DisposableEffect
import tv.medellin.mdetv.data.Series
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import tv.medellin.mdetv.MdetvApp.Activation
import tv.medellin.mdetv.Install

/** Focusable text chip with a click action and an optional long-press action. */
@Composable
fun ControlChip(
    label: String, modifier: Modifier = Modifier,
    onLongPress: (() -> Unit)? = null, onClick: () -> Unit,
) {
    // Drives the chip's highlight: the brighter background and the text-coloured border appear
    // only while the chip holds focus.
    var focused by remember { mutableStateOf(false) }
    // True from the first select KeyDown until it is consumed, either by the KeyUp or by a long
    // press. It lets the handler swallow auto-repeated KeyDowns and tells the KeyUp whether to
    // click.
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
                    ev.androidKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_SELECT
                // Only centre, Enter and gamepad select are handled here. Every other key returns
                // false and keeps flowing to clickable and to focus navigation.
                if (!isSelect) return@onPreviewKeyEvent false
                when (ev.type) {
                    // On the first KeyDown the flag is set. A chip without a long-press action
                    // clicks at once and consumes the event. A chip with one returns false so the
                    // long-press detector can start timing. Repeats while held (selectHeld already
                    // true) are consumed, so holding select never fires a string of clicks.
                    KeyEventType.KeyDown -> if (!selectHeld) {
                        selectHeld = true
                        if (onLongPress == null) { onClick(); true } else false
                    } else true
                    // A long press clears selectHeld, so its release does not also click.
                    KeyEventType.KeyUp -> {
                        // Trace for a chip with a long-press action. On a short tap, KeyDown sets
                        // the flag and KeyUp finds it true, so it calls onClick. On a hold,
                        // onSelectLongPress resets the flag and runs onLongPress, so KeyUp finds
                        // it false and returns without clicking. A chip with no long press returns
                        // false here, having already clicked on KeyDown.
                        val wasHeld = selectHeld
                        selectHeld = false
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
    // Attached only to the first entry's row, so the opening focus request targets index 0.
    val firstFocus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(C.scrim), contentAlignment = Alignment.TopStart) {
        // Fixed-width panel on the left edge. The rest of the screen stays covered by the scrim
        // behind it.
        Column(
            Modifier.width(400.dp).fillMaxHeight().background(C.current.bg).padding(16.dp, 10.dp),
        ) {
            header()
            Column(Modifier.padding(bottom = 4.dp)) {
                Eyebrow("Your playlists")
                Title("Playlists", 20)
            }
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Each entry becomes one FocusRow. The long-press modifier is added only for
                // entries that define onLongPress, so plain entries react to a click alone.
                entries.forEachIndexed { i, e ->
                    FocusRow(
                        (if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                            .then(
                                if (e.onLongPress != null) Modifier.onSelectLongPress { e.onLongPress?.invoke() }
                                else Modifier,
                            ),
                        false,
                        e.onClick,
                        null,
                        true,
                    ) {
                        // The pin glyph sits in a fixed 22dp column, so names line up whether or
                        // not an entry is pinned.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                pinGlyph(e.pin), color = C.current.text, fontSize = 14.sp,
                                modifier = Modifier.width(22.dp),
                            )
                            Column(Modifier.weight(1f)) {
                                Text(e.name, color = C.current.text, fontSize = 15.sp, maxLines = 1)
                                // The second line is composed only when the entry has a
                                // description, so rows without one are a single line tall.
                                e.description?.let { Text(it, color = C.current.dim, fontSize = 12.sp, maxLines = 1) }
                            }
                            Text("›", color = C.current.dim, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
    // requestFocus throws when no node holds the requester, for example when entries is empty.
    // runCatching turns that into a no-op.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    // Lets focus return to the first entry after the support bar has taken it.
    RefocusAfterSupportBar(firstFocus)
}

/** InfoBar's player listener: [onPlaying] on play/pause changes, [onTracks] on track changes. */
class InfoBarListener(private val onPlaying: (Boolean) -> Unit, private val onTracks: () -> Unit) : Player.Listener {
    /**
     * Forwards the new playing state to the InfoBar, which stores it as its play/pause label
     * state.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) = onPlaying(isPlaying)
    /**
     * The Tracks payload is dropped. The callback re-reads captions and audio selection from the
     * PlayerHolder instead.
     */
    override fun onTracksChanged(tracks: Tracks) = onTracks()
}

/** The fully-translucent OSD that floats over the picture — never a solid block.
 *  Shows the channel + the now/next programme, a progress bar, and the transport
 *  row (play/pause, subtitles, audio, size/background, record/remind). */
@Composable
fun InfoBar(
    app: MdetvApp,
    channel: Channel?,
    fallbackTitle: String?,
    recording: Boolean,
    player: PlayerHolder,
    onRecord: (() -> Unit)?,
    onRemind: (() -> Unit)?,
    live: Boolean,
    onAir: Boolean,
) {
    // Read once per composition. The clock, progress bar and minutes-left pill all change only
    // when the bar recomposes.
    val now = System.currentTimeMillis()
    // The now/next pair is cached per channel id and EPG version, so a new channel or a new guide
    // load fetches it again. With no channel both values are null and the programme section is
    // skipped.
    val (current, next) = channel?.let {
        remember(it.id, app.epgVersion) { app.epg.nowNext(it, now) }
    } ?: (null to null)
    // Passed to every Fmt.hm call below, so the clock, programme times and progress labels share
    // one time format.
    val normalClock = app.settings.bool("normal_clock")

    // Floats over the live picture — no window. Fully translucent at the top edge
    // fading to a near-opaque band at the bottom, so the video bleeds through.
    Box(Modifier.fillMaxSize()) {
        // The clock floats in the top-right corner, never a solid block.
        Row(
            Modifier.align(Alignment.TopEnd).padding(20.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
        ) {
            // Time and day are joined with a middle dot in a single pill anchored to the top-right
            // corner.
            Pill("${Fmt.hm(now, normalClock)}  ·  ${Fmt.day(now)}")
        }
        // The gradient runs vertically from transparent to 95% opacity. The infinite end offset
        // makes Compose stretch it to the column's full height, so it covers the bar at any
        // height.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(Color.Transparent, C.bg.copy(alpha = 0.95f)),
                        start = Offset(0f, 0f),
                        end = Offset(0f, Float.POSITIVE_INFINITY),
                    ),
                )
                .padding(28.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Identity row — logo + channel + (REC marker while recording).
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no channel the model is null, but the 96x60 slot and its surface background
                // are still drawn, which keeps the text column in place.
                AsyncImage(
                    model = channel?.logo, contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(96.dp, 60.dp).clip(RoundedCornerShape(10.dp))
                        .background(C.current.surface),
                )
                // Weight 1 lets the name column take the width left over after the logo and the
                // badge.
                Column(Modifier.padding(start = 18.dp).weight(1f)) {
                    Text(
                        channel?.let { "${it.number}  ·  ${it.name}" } ?: "",
                        color = C.dim, fontSize = 16.sp,
                    )
                    // Fallback order for the headline: EPG programme title, then fallbackTitle,
                    // then channel name, then empty. For example, a channel with no guide data and
                    // a null fallbackTitle shows its own name.
                    Text(
                        current?.title ?: fallbackTitle ?: channel?.name ?: "",
                        color = C.current.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                when {
                    // The first matching branch wins, so a recording shows REC even while live.
                    // Otherwise LIVE shows for live on-air playback or whenever a channel is set.
                    // With no channel and not live, no badge appears.
                    recording -> Text(
                        " ● REC ",
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(C.current.danger).padding(4.dp),
                        color = C.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    live && onAir -> Text(
                        " LIVE ",
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(C.accent).padding(4.dp),
                        color = C.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    channel != null -> Text(
                        " LIVE ",
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(C.accent).padding(4.dp),
                        color = C.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Progress bar for the current programme.
            if (current != null) {
                Gap(height = 12)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Fmt.hm(current.start, normalClock), color = C.dim, fontSize = 14.sp)
                    // Fraction of the programme elapsed, clamped to 0..1. For a 20:00–21:00
                    // programme viewed at 20:15 this is 15/60 = 0.25. Before the start it clamps
                    // to 0, after the end to 1.
                    val progress = remember(current, now) {
                        { ((now - current.start).toFloat() / (current.stop - current.start)).coerceIn(0f, 1f) }
                    }
                    // Uses the lambda form of progress, so the fraction is read when the indicator
                    // draws.
                    androidx.compose.material3.LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp).height(5.dp),
                        color = C.current.brand, trackColor = C.current.surfaceHi,
                    )
                    Text(Fmt.hm(current.stop, normalClock), color = C.dim, fontSize = 14.sp)
                }
                // Whole minutes remaining, rounded down by integer division. For example, 150 000
                // ms left gives 2. Once the stop time has passed it clamps to 0 instead of going
                // negative.
                val leftMin = ((current.stop - now) / 60_000).coerceAtLeast(0)
                Gap(height = 10)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // With no next programme in the guide the pill shows a dash.
                    Pill("Next: ${next?.title ?: "—"}")
                    Pill("$leftMin min left")
                }
            }

            // Transport row — a single line of buttons: the timeshift controls
            // (Rewind / Live), play/pause, then the settings actions.
            Gap(height = 14)
            // Transport. exo state read so the play/pause label tracks reality.
            var playing by remember { mutableStateOf(player.exo.isPlaying) }
            // Seeded from the holder's current captions flag. Later changes come from the listener
            // or from the CC chip's own click.
            var captionsLabel by remember {
                mutableStateOf(if (player.captionsOn) "CC on" else "CC off")
            }
            // Null when no audio track is selected. The Audio chip then falls back to the first
            // choice's label.
            var audioLabel by remember {
                // Show the currently-selected audio track as the button label so the
                // user always knows which stream is playing (not a generic "Audio").
                mutableStateOf(player.audioChoices().firstOrNull { it.selected }?.label)
            }
            // Bumped whenever a caption style changes so the labels are re-read.
            var captionStyleVersion by remember { mutableIntStateOf(0) }
            // Inline subtitle-style panel (Size / Background / Colour), opened from
            // the CC button's secondary action.
            var stylePanelOpen by remember { mutableStateOf(false) }
            // Keyed on the player, so exactly one listener is registered per PlayerHolder. It is
            // removed when the bar leaves composition or the holder changes, which keeps listeners
            // from piling up on the shared player.
            DisposableEffect(player) {
                // Keep the play/pause, CC and audio labels in step with the player.
                val listener = InfoBarListener({ playing = it }) {
                    // Any track change can alter both subtitle and audio selection, so both labels
                    // are refreshed together.
                    captionsLabel = if (player.captionsOn) "CC on" else "CC off"
                    audioLabel = player.audioChoices().firstOrNull { it.selected }?.label
                }
                player.exo.addListener(listener)
                onDispose { player.exo.removeListener(listener) }
            }
            // captionStyleVersion works as a change counter. The labels are read from settings only when
            // it is bumped.
            val sizeLabel = remember(captionStyleVersion) {
                // Recomputed only when captionStyleVersion changes. A settings change made
                // elsewhere does not update this label until a chip here bumps the counter.
                CaptionLooks.sizeLabel(app.settings.raw("subtitles_font_size"))
            }
            val bgLabel = remember(captionStyleVersion) {
                CaptionLooks.bgLabel(app.settings.raw("subtitles_background"))
            }
            // Given to the Play/Pause chip, which is always present, so the opening focus request
            // always has a target.
            val firstFocus = remember { FocusRequester() }

            // The panel is drawn above the transport row and is toggled by a long press on the CC
            // chip.
            if (stylePanelOpen) {
                // Inline subtitle style editor: size, background, colour.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(bottom = 10.dp)) {
                    // Each chip advances its setting to the next value in its list and then bumps
                    // the counter, so the size and background labels are read again on the next
                    // composition.
                    ControlChip("Size: $sizeLabel") { CaptionLooks.cycle(app.settings, "subtitles_font_size", CaptionLooks.Sizes); captionStyleVersion += 1 }
                    ControlChip("Background: $bgLabel") { CaptionLooks.cycle(app.settings, "subtitles_background", CaptionLooks.Backgrounds); captionStyleVersion += 1 }
                    ControlChip("Color") { CaptionLooks.cycle(app.settings, "subtitles_font_color", CaptionLooks.Colors); captionStyleVersion += 1 }
                }
            }

            // One line that scrolls to the focused chip when the chips don't all fit (the Audio chip on a multi-track stream).
            Row(Modifier.horizontalScroll(androidx.compose.foundation.rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Timeshift transport: Rewind, and Live to jump back to the edge.
                if (player.timeshift.enabled && channel != null || live) {
                    // Both actions go straight to the PlayerHolder. The bar keeps no seek state of
                    // its own.
                    ControlChip("Rewind") { player.rewind() }
                    ControlChip("Live") { player.seekToLive() }
                }
                // Carries firstFocus, so the bar opens with Play/Pause focused.
                ControlChip(if (playing) "Pause" else "Play", Modifier.focusRequester(firstFocus)) {
                    // The label flips at once, before the player reports anything. The listener's
                    // onIsPlayingChanged later writes the real state, for example back to false if
                    // playback cannot start.
                    val np = !playing; playing = np; player.exo.playWhenReady = np
                }
                // Shown only when the caller supplies a record action. The label follows the
                // recording flag passed in.
                if (onRecord != null) ControlChip(if (recording) "Stop recording" else "Record") { onRecord() }
                if (onRemind != null) ControlChip("Remind") { onRemind() }
                // Subtitles + Audio carry the *selected* choice as their label so the
                // user always knows what's active.
                ControlChip(captionsLabel, Modifier, { stylePanelOpen = !stylePanelOpen }) {
                    // cycleCc returns the label for the new captions state. It is kept as the chip
                    // text and also shown as a toast.
                    captionsLabel = player.cycleCc()
                    app.toast = captionsLabel
                }
                ControlChip("Size: $sizeLabel") { CaptionLooks.cycle(app.settings, "subtitles_font_size", CaptionLooks.Sizes); captionStyleVersion += 1 }
                ControlChip("Background: $bgLabel") { CaptionLooks.cycle(app.settings, "subtitles_background", CaptionLooks.Backgrounds); captionStyleVersion += 1 }
                // Read on every composition. The Audio chip exists only when the stream offers
                // more than one audio track.
                val choices = player.audioChoices()
                if (choices.size > 1) ControlChip("Audio: ${audioLabel ?: choices.first().label}") {
                    val options = player.audioChoices()
                    // Advances to the next track and wraps. With three tracks and index 2
                    // selected, (2 + 1) % 3 = 0 picks the first. When none is selected,
                    // indexOfFirst gives -1, which also lands on index 0.
                    val nextChoice = options[(options.indexOfFirst { it.selected } + 1) % options.size]
                    player.selectAudio(nextChoice)
                    // Set right away for feedback. The listener overwrites it with the selected
                    // track's label when the player reports the track change.
                    audioLabel = nextChoice.label
                }
            }
            // Focus the Play/Pause chip as soon as the bar appears.
            LaunchedEffect(Unit) { firstFocus.requestFocus() }
            // A reminder or other dialog over the bar gives it the keys back when it closes, as the support bar does.
            RefocusAfterSupportBar(firstFocus, dialogOpen())
        }
    }
}

// The management screen: it shows the device ID when enrolled,
// otherwise the activation code form with its registration button.
@Composable
fun ManagementScreen(app: MdetvApp, onAction: (Dest) -> Unit, onDone: () -> Unit) {
    // Bound to this composition, so unenroll and registration coroutines are cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // An enrolled device gets the device-ID view and returns early. None of the registration state
    // below is created in that branch, so the code field starts empty whenever the form appears.
    if (app.control.isEnrolled()) {
        Box(Modifier.fillMaxSize().background(C.scrim), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxWidth().widthIn(max = 560.dp).fillMaxHeight().background(C.bg).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Header("Activation code", "This device is managed")
                Text("Device ID", color = C.dim, fontSize = 14.sp)
                Text(app.deviceId, color = C.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Unenrolling runs in a coroutine. This screen only re-checks isEnrolled when it
                // recomposes.
                FocusRow(onClick = { scope.launch { app.control.unenroll() } }) {
                    Text("Unpair this device", color = C.accent, fontSize = 16.sp, modifier = Modifier.padding(12.dp))
                }
            }
        }
        return
    }
    // Code, busy flag and error are kept as MutableState holders, not only as delegated vars, so
    // the same holders can be handed to registerDevice, which updates them from its coroutine.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Receives focus when the keyboard's Done action is used in the code field.
    val registerFocus = remember { FocusRequester() }
    // runCatching absorbs the throw if the field is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Sends focus back to the code field once the support bar releases it.
    RefocusAfterSupportBar(focus)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BrandImage("welcome", R.drawable.splash_bg, Modifier.fillMaxSize(), ContentScale.Crop, "")
        Column(
            Modifier.fillMaxWidth().widthIn(max = 560.dp).fillMaxHeight().background(C.scrim).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Header("Activation code", "Register this device")
            // Any edit clears the previous error, so a stale message never sits under a changed
            // code.
            BasicTextField(
                value = code,
                onValueChange = { code = it; errState.value = "" },
                singleLine = true,
                textStyle = TextStyle(color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
                cursorBrush = SolidColor(C.brandHi),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { registerFocus.requestFocus() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus).background(C.surface, RoundedCornerShape(12.dp)).padding(16.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn beneath the inner text field and only while
                        // nothing has been typed.
                        if (code.isEmpty()) Text("Enter code", color = C.dim, fontSize = 22.sp)
                        inner()
                    }
                },
            )
            // An empty string means no error, so the message line takes no space until
            // registerDevice sets one.
            errState.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = C.accent, fontSize = 16.sp) }
            var registerFocused by remember { mutableStateOf(false) }
            Box(
                Modifier
                    .focusRequester(registerFocus)
                    .onFocusChanged { registerFocused = it.isFocused }
                    .clickable {
                        // Ignores a press while a registration is running or when the code is
                        // empty or only whitespace, so one code cannot be submitted twice at once.
                        if (busy || code.isBlank()) return@clickable
                        // busy is set before the coroutine starts, so a second press in the same
                        // frame already hits the guard above. The button label switches to
                        // "Registering…" at the same time.
                        busy = true; errState.value = ""
                        scope.launch { registerDevice(app, onDone, codeState, errState, busyState) }
                    }
                    .focusable()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (registerFocused) C.brandHi else C.brand)
                    .border(2.dp, if (registerFocused) C.text else Color.Transparent, RoundedCornerShape(12.dp))
                    .padding(28.dp, 12.dp),
            ) { Text(if (busy) "Registering…" else "Register", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

// ─── Movie detail ────────────────────────────────────────────────────────────────
@Composable fun MovieScreen(app: MdetvApp, m: Movie, onPlay: (WatchEntry?) -> Unit) {
    // Null until updateMovieInfo fills it. Until then the screen shows the fields of the Movie it
    // was given.
    val info = remember { mutableStateOf<Movie?>(null) }
    val mv = info.value ?: m
    // Keyed on the movie id, so the details load again only when a different movie is shown.
    LaunchedEffect(m.id) { updateMovieInfo(app, m, info) }
    // Looked up from the library on each composition using the movie's key.
    val entry = app.library.progress(m.key)
    // Only offer resuming an entry that is in progress and past the first few seconds.
    val resume = entry?.takeIf { it.state == "watching" && it.positionSec > 5 }
    val firstFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().background(C.current.bg).padding(40.dp), Arrangement.Start, Alignment.Top) {
        // The poster always comes from the passed Movie, while the text fields below use the
        // loaded details when they exist.
        VodPoster(m.poster, Modifier.size(260.dp, 390.dp).clip(RoundedCornerShape(10.dp)), 520, 780)
        Column(Modifier.padding(start = 32.dp)) {
            Eyebrow("Movie")
            Title(mv.name, 32)
            // Null parts are dropped before joining, and the rating appears only when above 0,
            // with one decimal. For example, year 2019, genre Drama and rating 7.46 give "2019  ·
            // Drama  ·  ★ 7.5".
            Body(listOfNotNull(mv.year, mv.genre, mv.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }).joinToString("  ·  "), true)
            Gap(height = 10)
            mv.plot?.let { Body(it, true) }
            Gap(height = 16)
            Column(Modifier.width(360.dp)) {
                // Only one row holds firstFocus: Resume when a resumable entry exists, otherwise
                // the Play row.
                if (resume != null) FocusRow(Modifier.focusRequester(firstFocus), onClick = { onPlay(resume) }) {
                    Title("Resume", 17)
                }
                // Passing null to onPlay starts from the beginning. The Resume row passes the
                // stored entry instead.
                FocusRow(if (resume == null) Modifier.focusRequester(firstFocus) else Modifier, onClick = { onPlay(null) }) {
                    Title(if (resume != null) "Play from start" else "Play", 17)
                }
                FocusRow(onClick = { app.library.toggleFavorite(m) }) {
                    // Read on every composition, so the star flips after toggleFavorite once the
                    // screen recomposes.
                    Title(if (app.library.isFavorite(m)) "★ Watchlist" else "☆ Watchlist", 17)
                }
            }
            // Keyed on the movie key, so focus is placed again when another movie is shown in the
            // same slot.
            LaunchedEffect(m.key) { requestPlayFocus(firstFocus) }
            RefocusAfterSupportBar(firstFocus)
        }
    }
}

// ─── Up-next prompt (autoplay) ──────────────────────────────────────────────────
@Composable fun NextEpisodePrompt(next: String?, onPlay: () -> Unit, onStay: () -> Unit) {
    // Starts at 8 and counts down. The value is shown in the Play button's label.
    var seconds by remember { mutableIntStateOf(8) }
    var done by remember { mutableStateOf(false) }
    // Acts only once: the first of countdown, play or cancel wins.
    fun finish(play: Boolean) {
        // The first caller wins: a Play or Cancel press, or the end of the countdown. Later calls
        // return without acting.
        if (done) return
        done = true
        if (play) onPlay() else onStay()
    }
    LaunchedEffect(Unit) {
        // Loses one second per iteration and stops early once done is set. Reaching zero after 8
        // seconds plays the next episode. After Cancel, the final finish(true) returns at once
        // because done is already true.
        while (seconds > 0 && !done) { delay(1000); seconds -= 1 }
        finish(true)
    }
    // The dismiss lambda is empty, so dismissing the dialog neither cancels nor plays, and the
    // countdown keeps running.
    Choice(
        title = "Still watching? Play next episode?",
        subtitle = next,
        options = listOf(
            "Play next (${seconds})" to { finish(true) },
            "Cancel" to { finish(false) },
        ),
    ) { }
}

/** Playlist list with an update action and a per-playlist options dialog. */
@Composable
fun PlaylistsScreen(app: MdetvApp, onPicked: (Playlist, Boolean) -> Unit, onDone: () -> Unit) {
    // The playlist whose options dialog is open, or null when no dialog is open.
    var opened by remember { mutableStateOf<Playlist?>(null) }
    // Rebuilt on every composition. The update action comes first, then one row per playlist, then
    // a placeholder row when there are none.
    val entries = buildList {
        add(MenuEntry("Update Playlists", onClick = { app.updatePlaylists(onPicked) }))
        val playlists = app.playlists
        // Rows follow the order produced by the sorted extension over the app's playlists.
        for (p in playlists.sorted(playlists)) {
            val last = app.lastSuccessMs(p)
            // The playlist currently in use gets a leading "▶ ". A click opens the options dialog,
            // and a long press picks the playlist without forcing an update.
            add(MenuEntry((if (p.id == app.current?.id) "▶ " else "") + app.playlistDisplayName(p),
                onClick = { opened = p },
                onLongPress = { onPicked(p, false) },
                description = if (last == null) "Not downloaded yet" else "Updated ${Fmt.sync().let { Fmt.dateTimeF.format(Date(last)) }}"))
        }
        // The placeholder row closes the screen through onDone when clicked.
        if (app.playlists.isEmpty()) add(MenuEntry("No playlists yet — your provider will add them", onClick = onDone))
    }
    Drawer(entries)
    // Force Update calls onPicked with true, and dismissing clears opened so the dialog
    // disappears.
    opened?.let { p ->
        Choice(app.playlistDisplayName(p), "Playlist",
            listOf("Force Update" to { onPicked(p, true) }),
            onDismiss = { opened = null })
    }
}

/**
 * Recents panel drawn as a left-side gradient drawer listing recently
 * watched channels; takes initial focus on its first row.
 */
@Composable
fun RecentPanel(
    app: MdetvApp,
    channel: Channel?,
    onPlay: (Channel) -> Unit,
    onOptions: (Channel) -> Unit,
) {
    // Map from id to live channel, rebuilt only when the app's groups change.
    val byId = remember(app.groups) { app.liveChannels().associateBy { it.id } }
    // A copy of the recent ids used as a remember key. A change in content or order compares
    // unequal and rebuilds the list below.
    val recents = app.library.data.recent.toList()
    // Keeps the recents order and drops ids that no longer match a live channel, for example after
    // a playlist update removes one.
    val list = remember(recents, app.groups) { app.library.data.recent.mapNotNull { byId[it] } }
    // Handed to every row, so rows can refresh their programme text when the EPG version changes.
    val tick = app.epgVersion
    val now = System.currentTimeMillis()
    val firstFocus = remember { FocusRequester() }
    val bg = C.current.bg
    // The backdrop fades from solid, to 92% opacity, to transparent left to right, so the picture
    // stays visible on the right.
    val fadeColor = bg.copy(alpha = 0.92f)
    Row(Modifier.fillMaxSize()
        .background(Brush.horizontalGradient(
            listOf(bg, fadeColor, Color.Transparent)))
        .padding(24.dp)) {
        Column(
            Modifier.width(560.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The count is taken after unknown ids are dropped, so it matches the rows shown.
            Header("Recent channels", "${list.size} watched")
            if (list.isEmpty()) {
                Text("Channels you open will show up here.", color = C.current.dim, fontSize = 16.sp)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    itemsIndexed(list) { i, ch ->
                        ChannelRow(ch, ch.id == channel?.id, app.isFavorite(ch), app.nowText(ch, now), tick,
                            onPlay, { onOptions(ch) },
                            onFav = { app.toggleFavorite(ch.id) },
                            modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                    }
                }
            }
        }
    }
    // Keyed on the list so focus moves to the first row once it fills in;
    // while no row holds the requester the request is simply ignored.
    LaunchedEffect(list) {
        // Runs again each time the list changes.
        runCatching { firstFocus.requestFocus() }
    }
    // The second argument reports whether a dialog is open, which RefocusAfterSupportBar takes
    // into account.
    RefocusAfterSupportBar(firstFocus, dialogOpen())
}

@Composable
fun RecordingsScreen(
    app: MdetvApp, onPlay: (String) -> Unit, onDone: () -> Unit,
    asPanel: Boolean = false,
    /** Channel playing live in the panel, if any. */
    liveChannel: Channel?,
    /** Name of the loaded recording when no channel plays. */
    seriesName: String?,
    onOpenChannel: (Channel) -> Unit = {},
    exitToLive: () -> Unit = {},
) {
    // Read once here and handed down to RecordingsContent.
    val ctx = LocalContext.current
    // Recordings live on USB; the target is resolved again when the USB connection changes.
    val target = remember(app.usbConnected) { RecordingStorage.resolve(app) }
    // Counter whose only job is to invalidate the remembered lists below.
    var tick by remember { mutableIntStateOf(0) }
    // Periodic refresh of the lists below.
    LaunchedEffect(Unit) {
        // Bumps the counter every 4 seconds for as long as the screen stays composed. The effect
        // is cancelled when it leaves.
        while (true) { delay(4000); tick++ }
    }
    // Newest first by modification time. A missing target, a path that is not a directory, or a
    // null result from listFiles all give an empty list instead of failing.
    val allFiles = remember(target?.dir?.path, tick, app.recordingsEpoch) {
        val d = target?.dir
        if (d == null || !d.isDirectory) emptyList<File>()
        else (d.listFiles(RecordingExtensionFilter())
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList<File>())
    }
    // Recomputed on each tick and whenever the app reports a new USB free-space figure.
    val space = remember(tick, app.usbFreeMb) { RecordingStorage.space(target?.dir) }
    // Title, subtitle and option list for a pending choice dialog. A non-null value shows the
    // dialog, and its dismissal resets this to null.
    var choice by remember { mutableStateOf<Triple<String, String, List<Pair<String, () -> Unit>>>?>(null) }
    var captionForPath by remember { mutableStateOf<File?>(null) }
    var showCaption by remember { mutableStateOf(false) }
    val firstBtn = remember { FocusRequester() }
    // Recomputed on each tick and on each recordings epoch, measured against the current clock.
    val upcoming = remember(tick, app.recordingsEpoch) {
        app.recordingJobs.upcoming(System.currentTimeMillis())
    }
    // Jobs that are still recording; their files stay out of the finished list.
    val activeRecordings = remember(tick, app.recordingsEpoch) {
        val now = System.currentTimeMillis()
        // A job counts as active only while its status is "recording" and its stop time is still
        // in the future.
        app.recordingJobs.list().filter { it.status == "recording" && it.stopMs > now }
    }
    // Each active path is stored both as written and in canonical form, so a listed file matches
    // however the path was spelled. If canonicalization throws, the raw path stands in for both.
    val recPaths = remember(activeRecordings) {
        activeRecordings.mapNotNull { it.filePath?.takeIf { p -> p.isNotBlank() } }
            .flatMap { p ->
                val canon = try { File(p).canonicalPath } catch (_: Exception) { p }
                listOf(p, canon)
            }.toSet()
    }
    /** Files of recordings still being written are left out of the list. */
    val finishedFiles = remember(allFiles, recPaths) {
        // A file is dropped when either its absolute or its canonical path matches an active
        // recording. If canonicalPath throws, the absolute path is used for both checks.
        allFiles.filter { f ->
            val abs = f.absolutePath
            val canon = try { f.canonicalPath } catch (_: Exception) { abs }
            abs !in recPaths && canon !in recPaths
        }
    }

    // Passed to Fmt.hm below and to RecordingsContent as ampm, so both use the same time format.
    val hm12 = app.settings.bool("normal_clock")
    // Only the current programme is kept. The next one is not used here.
    val prog = liveChannel?.let { app.epg.nowNext(it).first }
    // Title precedence: live channel name, then the loaded recording's name, then the generic
    // heading.
    val panelTitle = liveChannel?.name ?: seriesName ?: "Recordings"
    // Shows the programme's start–stop range when the guide has one. Otherwise "Saved" when only a
    // recording is loaded, otherwise empty.
    val panelSubtitle = prog?.let { "${Fmt.hm(it.start, hm12)} – ${Fmt.hm(it.stop, hm12)}" }
        ?: if (seriesName != null && liveChannel == null) "Saved" else ""
    // The programme title wins. Without guide data the badge names the source, and with neither a
    // channel nor a recording it shows the usage hint.
    val panelBadge = prog?.title ?: when {
        liveChannel != null -> "Live TV"
        seriesName != null -> "Recording"
        else -> "Last live plays here. Play a recording to watch it in this window."
    }
    // As a panel it only fills the width and draws no background of its own. Full screen, it fills
    // everything over the theme background.
    Box(
        if (asPanel) Modifier.fillMaxWidth()
        else Modifier.fillMaxSize().background(C.current.bg, RectangleShape),
    ) {
        RecordingsContent(
            asPanel, app, target, space, firstBtn, allFiles, ctx,
            upcoming, activeRecordings, finishedFiles, onPlay,
            showCaption = showCaption, onShowCaption = { showCaption = it },
            captionForPath = captionForPath, onCaptionForPath = { captionForPath = it },
            onOpenChannel = onOpenChannel, liveChannel = liveChannel, seriesName = seriesName,
            exitToLive = exitToLive,
            seriesTitle = panelTitle, liveSubtitle = panelSubtitle,
            badge = panelBadge,
            tick = tick, onChoice = { choice = it }, ampm = hm12,
        )
        // The Choice dialog is drawn inside the same Box, so it overlays the content.
        choice?.let { (title, subtitle, options) ->
            Choice(title, subtitle, options) { choice = null }
        }
    }
}

@Composable
fun SupportBar(app: MdetvApp, ask: SupportControl.Ask?) {
    // A hide flag on the app suppresses the bar entirely, whatever ask or session state exists.
    if (app.supportHideBar) return
    val live = app.supportLive
    val endArmed = app.supportEndArmed
    // The plain session bar shows only when a support session is live and no request is waiting.
    val showBar = live && ask == null
    val visible = ask != null || showBar
    // Returns before any state is remembered, so nothing is composed when there is neither a
    // request nor a live session.
    if (!visible) return
    // Reset to 90 for each new request id, so every request gets its own full countdown.
    val secondsLeft = remember(ask?.id) { mutableIntStateOf(90) }
    val focus = remember { FocusRequester() }
    // Counts down once per second. In the last 10 seconds it sets the pick-deny flag. At zero it
    // denies the request, but only if the same request is still pending, so an answer given
    // meanwhile is not overwritten.
    LaunchedEffect(ask?.id) {
        if (ask == null) return@LaunchedEffect
        while (secondsLeft.intValue > 0) {
            delay(1000)
            secondsLeft.intValue -= 1
            if (secondsLeft.intValue <= 10) SupportControl.setPickDeny(true)
        }
        if (SupportControl.pendingAsk()?.id == ask.id) SupportControl.resolveAsk(false)
    }
    // Move focus to the highlighted button once it is laid out
    LaunchedEffect(ask?.id, showBar, endArmed) {
        if (ask == null && !endArmed) return@LaunchedEffect
        repeat(3) { awaitFrame() }
        focus.requestFocus()
    }
    // The request text carries the live seconds counter. For example, an unknown request type at
    // 42 seconds left reads "Support wants to see this box and use the remote · 42s".
    val text = when {
        ask != null -> {
            val verb = when (ask.type) {
                "restart" -> "Support wants to restart MDETV"
                "install_apk" -> "Support wants to install an update"
                else -> "Support wants to see this box and use the remote"
            }
            "$verb · ${secondsLeft.intValue}s"
        }
        endArmed -> "End is highlighted — OK to stop, Up to keep watching"
        else -> "Support can see this box — hold Down or long-press Back for End"
    }
    // Decides which of Allow or Deny is drawn as highlighted.
    val denyPick = app.supportPickDeny
    Box(
        Modifier
            .fillMaxSize()
            .then(
                if (ask != null || endArmed) {
                    // Key handling is installed only while a request is pending or End is armed.
                    // Because it runs in the preview pass on the enclosing Box, it sees keys
                    // before the buttons do.
                    Modifier
                        .focusable()
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when (ev.key) {
                                // Back always says no. For an install request it also cancels the
                                // install before denying. Without a request it just disarms End.
                                Key.Back -> {
                                    if (ask != null) {
                                        if (ask.type == "install_apk") Install.cancel()
                                        SupportControl.resolveAsk(false)
                                    } else {
                                        SupportControl.clearEndArm()
                                    }
                                    true
                                }
                                // Same as Back, except that it never calls Install.cancel.
                                Key.Backspace -> {
                                    if (ask != null) SupportControl.resolveAsk(false) else SupportControl.clearEndArm()
                                    true
                                }
                                // OK follows the highlight rather than the focused button: Deny
                                // when pick-deny is set, otherwise Allow. Without a request it
                                // confirms End.
                                Key.Enter, Key.DirectionCenter -> {
                                    if (ask != null) {
                                        if (app.supportPickDeny) SupportControl.resolveAsk(false) else SupportControl.resolveAsk(true)
                                    } else {
                                        SupportControl.acceptEnd()
                                    }
                                    true
                                }
                                // During a request, Up and Down both toggle between Allow and
                                // Deny. Otherwise Up disarms End. Every case returns true, so
                                // arrow keys never move focus out of the bar.
                                Key.DirectionUp, Key.DirectionDown -> {
                                    if (ask != null) {
                                        app.supportPickDeny = !app.supportPickDeny
                                    } else if (ev.key == Key.DirectionUp && endArmed) {
                                        SupportControl.clearEndArm()
                                    } else if (ev.key == Key.DirectionDown && !endArmed) {
                                        app.supportEndArmed = true
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 40.dp, top = 0.dp, end = 40.dp, bottom = 22.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x59B71C1C))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Allow holds the focus requester, and the highlight follows the pick-deny flag, so
            // the arrow keys move the highlight without moving focus.
            if (ask != null) {
                SupportBarBtn("Allow", focus, !denyPick) { SupportControl.resolveAsk(true) }
                SupportBarBtn("Deny", null, denyPick) { SupportControl.resolveAsk(false) }
            } else {
                // End receives the requester only when armed. Otherwise it is just a
                // highlighted-or-dim label.
                SupportBarBtn("End", if (endArmed) focus else null, endArmed) { app.openExitDialog() }
            }
        }
    }
}

@Composable
fun SupportBarBtn(label: String, fr: FocusRequester?, on: Boolean, go: () -> Unit) {
    // The requester is attached only when the caller passes one, so at most the Allow or End
    // button can be targeted by the bar's focus request.
    val mod = if (fr != null) Modifier.focusRequester(fr) else Modifier
    // A button is focusable and clickable only when highlighted or holding a requester. For
    // example, Deny without a requester and with the flag off is inert, and OK reaches it only
    // through the bar's key handler.
    Box(
        mod
            .width(112.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) Color.White else Color(0x33FFFFFF))
            .then(
                if (on || fr != null) Modifier.focusable(true) else Modifier,
            )
            .clickable(enabled = on || fr != null, onClick = go),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color(0xFFB71C1C), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun VodScreen(app: MdetvApp, isSeries: Boolean, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit, setBackHandler: (((() -> Boolean)?) -> Unit)?) {
    // Loading runs again when switching between movies and series.
    LaunchedEffect(isSeries) { loadVodSeries(app, isSeries) }
    // The flag that matches the chosen kind gates everything below.
    val ready = if (isSeries) app.seriesReady else app.moviesReady
    // True while focus is in the category list, false once a grid card gains focus. The back
    // handler uses it to decide what Back does.
    val inCats = remember { mutableStateOf(true) }
    val catFocus = remember { FocusRequester() }
    // Back from the grid first returns focus to the category list
    DisposableEffect(ready) {
        // While the grid has focus, Back returns focus to the categories and consumes the key. In
        // the categories it returns false, leaving Back to the caller. The handler is cleared on
        // dispose or when the ready flag changes.
        if (ready) setBackHandler?.invoke { if (inCats.value) false else { inCats.value = true; catFocus.requestFocus(); true } }
        onDispose { setBackHandler?.invoke(null) }
    }
    // Shows a placeholder and returns until the library is ready, so no lists or requesters are
    // built before then.
    if (!ready) { Box(Modifier.fillMaxSize().background(C.current.bg), contentAlignment = Alignment.Center) { Body("Loading library…", true) }; return }
    val cats = if (isSeries) app.seriesCats else app.movieCats
    // The sort setting key differs per kind, so movies and series keep separate sort orders.
    val sortIdx = remember { mutableIntStateOf(0) }; val sortKey = if (isSeries) "series_sort" else "movies_sort"
    // The raw sort setting is a key, so changing it in settings rebuilds the list on the next
    // composition.
    val list = remember(sortIdx.intValue, app.movies, app.series, cats, app.settings.raw(sortKey)) {
        var items: List<Any> = if (isSeries) app.series else app.movies
        // 0 = recently added (top 100), 1 = everything, 2.. = a category
        when (sortIdx.intValue) {
            // Items are parsed as Long from their added value, newest first, keeping the first
            // 100. A value that does not parse counts as 0, so such items sort last.
            0 -> items = items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.added ?: (it as? Series)?.added).toString().toLongOrNull() ?: 0L }).take(100)
            1 -> {}
            else -> {
                // Index 2 maps to cats[0], and so on. An index past the end gives a null id, and
                // the list is left unfiltered.
                val id = cats.getOrNull(sortIdx.intValue - 2)?.id
                if (id != null) items = items.filter { item -> ((item as? Movie)?.categoryId ?: if (item is Series) item.categoryId else "") == id }
            }
        }
        // The sort setting is ignored for the recently-added view. Otherwise "az" and "za" compare
        // lowercased names, "rating" sorts by the value parsed as Double (unparseable counts as
        // 0.0), and anything else sorts by added date, newest first.
        if (sortIdx.intValue == 0) items else when (app.settings.raw(sortKey)) {
            "az" -> items.sortedWith(compareBy<Any> { ((it as? Movie)?.name ?: (it as? Series)?.name).orEmpty().lowercase() })
            "za" -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.name ?: (it as? Series)?.name).orEmpty().lowercase() })
            "rating" -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.rating ?: (it as? Series)?.rating).toString().toDoubleOrNull() ?: 0.0 })
            else -> items.sortedWith(compareByDescending<Any> { ((it as? Movie)?.added ?: (it as? Series)?.added).toString().toLongOrNull() ?: 0L })
        }
    }
    val gridFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().background(C.current.bg).padding(24.dp)) {
        Column(Modifier.width(280.dp)) {
            Header("Library", if (isSeries) "TV Shows" else "Movies")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) { catList(cats, catFocus, sortIdx, inCats) }
        }
        Gap(20)
        // The first card is found by identity (===), so only that exact item gets gridFocus.
        val first = list.firstOrNull()
        LazyVerticalGrid(columns = GridCells.Adaptive(150.dp), modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(list) { item ->
                Box((if (item === first) Modifier.focusRequester(gridFocus) else Modifier).onFocusChanged { if (it.hasFocus) inCats.value = false }) {
                    // Movies show their poster and series their cover, each with its rating and
                    // its own open callback.
                    when (item) { is Movie -> PosterCard("🎬", item.name, item.poster, item.rating, { onMovie(item) }); is Series -> PosterCard("📺", item.name, item.cover, item.rating, { onSeries(item) }); else -> {} }
                }
            }
        }
    }
    // Runs whenever the list changes and moves focus to the first card, which also sets inCats to
    // false; focusFirstPoster absorbs the failure when the requester is not attached yet.
    LaunchedEffect(list) { focusFirstPoster(list, gridFocus) }
    // Focus returns to the first card after the support bar closes.
    RefocusAfterSupportBar(gridFocus)
}

// ===================== Welcome (activation-code gate) =====================

@Composable
fun WelcomeScreen(app: MdetvApp) {
    // Verification runs in this scope and is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var verifying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val codeRequester = remember { FocusRequester() }
    val verifyRequester = remember { FocusRequester() }
    // May be null. Every use is a safe call, so no keyboard controller is required.
    val kb = LocalSoftwareKeyboardController.current

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BrandImage("welcome", R.drawable.splash_bg, Modifier.fillMaxSize(), ContentScale.Crop, "")
        Box(Modifier.fillMaxSize().background(C.scrim))
        Column(
            Modifier.widthIn(max = 900.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(150); Gap(height = 8)
            // While the activation state is CHECKING, only a spinner shows and the code form is
            // not composed.
            if (app.activation == MdetvApp.Activation.CHECKING) {
                CircularProgressIndicator(Modifier.size(48.dp), color = C.current.brandHi, strokeWidth = 4.dp)
                Body("Checking this device…", centered = true, size = 20)
            } else {
                // The app name comes from string resources, so the greeting follows the build's
                // app name.
                Title("Welcome to ${LocalContext.current.getString(R.string.app_name)}", 36)
                Body("Please enter your Activation Code in the field below.", centered = true, size = 20)
                Gap(height = 6)
                // Activation code field with a visible focus border for remote navigation.
                var focused by remember { mutableStateOf(false) }
                // Typing clears the previous error.
                BasicTextField(
                    value = code,
                    onValueChange = { code = it; error = null },
                    singleLine = true,
                    textStyle = TextStyle(C.current.text, 30.sp, FontWeight.Bold,
                        letterSpacing = 4.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { kb?.hide(); verifyRequester.requestFocus() }),
                    cursorBrush = SolidColor(C.current.brandHi),
                    modifier = Modifier
                        .width(560.dp)
                        .focusRequester(codeRequester)
                        .onFocusChanged { focused = it.isFocused }
                        .background(C.current.surface, RoundedCornerShape(14.dp))
                        .border(3.dp, if (focused) C.current.brandHi else C.current.surfaceHi, RoundedCornerShape(14.dp))
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The placeholder is centred behind the input and shown only while the
                            // field is empty.
                            if (code.isEmpty()) Text("ENTER CODE", color = C.current.dim, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                            inner()
                        }
                    },
                )
                // The message comes from the second value returned by Activation.verify.
                error?.let { Text(it, color = C.current.accent, fontSize = 18.sp) }

                var verifyFocused by remember { mutableStateOf(false) }
                Box(
                    Modifier.focusRequester(verifyRequester)
                        .onFocusChanged { verifyFocused = it.isFocused }
                        .clickable {
                            // The keyboard is hidden before verification starts.
                            kb?.hide()
                            scope.launch {
                                verifying = true; error = null
                                // The result is a pair: success flag first, message second.
                                // Success marks the store as activated. Failure keeps the form and
                                // shows the message.
                                val r = Activation.verify(code)
                                // Cleared whatever the outcome, so the button label goes back to
                                // VERIFY after both success and failure.
                                verifying = false
                                if (r.first) app.store.setActivated(true) else error = r.second
                            }
                        }
                        .focusable()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (verifyFocused) C.current.brandHi else C.current.brand)
                        .border(3.dp, if (verifyFocused) C.current.text else Color.Transparent, RoundedCornerShape(14.dp))
                        .padding(horizontal = 64.dp, vertical = 16.dp)
                ) {
                    Text(if (verifying) "VERIFYING…" else "VERIFY", color = C.current.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
            }
        }
    }
    // Land initial focus on the code field once it is shown.
    LaunchedEffect(app.activation) {
        // Runs again when the activation state changes. Focus is requested only once the form is
        // shown, and a frame is awaited first so the field's requester is attached.
        if (app.activation != MdetvApp.Activation.CHECKING) {
            // Allow composition to attach before requesting focus.
            withFrameNanos {}
            codeRequester.requestFocus()
        }
    }
}

// Read a movie's or series' added date, rating and name, with fallbacks.

private fun addedOf(o: Any?): Long =
    (o as? Movie)?.added ?: (o as? Series)?.added ?: 0L

/**
 * Uses the Movie rating, then the Series rating, then 0.0 for null or any other type.
 */
private fun ratingOf(o: Any?): Double =
    (o as? Movie)?.rating ?: (o as? Series)?.rating ?: 0.0

/**
 * Gives an empty string for null, for other types, or when neither a Movie nor a Series name is
 * present.
 */
internal fun name(o: Any?): String =
    (o as? Movie)?.name ?: (o as? Series)?.name ?: ""
