package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import coil3.compose.AsyncImage
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.player.CaptionLooks
import tv.medellin.mdetv.player.PlayerHolder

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
    // Read once per recomposition, so the clock, the progress bar and the minutes left only
    // advance when InfoBar recomposes.
    val now = System.currentTimeMillis()
    val (current, next) = channel?.let {
        // Keyed on the channel id and the EPG version, not on now, so the now/next pair stays the
        // same until the channel changes or the EPG is reloaded. A null channel yields (null,
        // null).
        androidx.compose.runtime.remember(it.id, app.epgVersion) { app.epg.nowNext(it, now) }
    } ?: (null to null)
    val normalClock = app.settings.bool("normal_clock")

    // Floats over the live picture — no window. Fully translucent at the top edge
    // fading to a near-opaque band at the bottom, so the video bleeds through.
    Box(Modifier.fillMaxSize()) {
        // The clock floats in the top-right corner, never a solid block.
        Row(
            Modifier.align(Alignment.TopEnd).padding(20.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
        ) {
            Pill("${Fmt.hm(now, normalClock)}  ·  ${Fmt.day(now)}")
        }
        // An end offset of infinity stretches the gradient over the full height of the column,
        // from clear at the top to near-opaque at the bottom.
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
                AsyncImage(
                    model = channel?.logo, contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(96.dp, 60.dp).clip(RoundedCornerShape(10.dp))
                        .background(C.current.surface),
                )
                Column(Modifier.padding(start = 18.dp).weight(1f)) {
                    Text(
                        channel?.let { "${it.number}  ·  ${it.name}" } ?: "",
                        color = C.dim, fontSize = 16.sp,
                    )
                    // Fallback order: the EPG title, then the caller's title, then the channel
                    // name, then empty.
                    Text(
                        current?.title ?: fallbackTitle ?: channel?.name ?: "",
                        color = C.current.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                when {
                    // The first match wins: REC outranks LIVE, and with no channel and not live no
                    // badge is shown.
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
                    // Any non-null channel also gets the LIVE badge, even when it is not live or
                    // not on air.
                    channel != null -> Text(
                        " LIVE ",
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(C.accent).padding(4.dp),
                        color = C.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Progress bar for the current programme.
            if (current != null) {
                Gap(h = 12)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Fmt.hm(current.start, normalClock), color = C.dim, fontSize = 14.sp)
                    // Keyed on now, so a new fraction is built on every recomposition. Example: a
                    // programme from 20:00 to 21:00 at 20:15 gives 0.25. Before start or after
                    // stop it is clamped to 0 or 1.
                    val progress = remember(current, now) {
                        { ((now - current.start).toFloat() / (current.stop - current.start)).coerceIn(0f, 1f) }
                    }
                    androidx.compose.material3.LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp).height(5.dp),
                        color = C.current.brand, trackColor = C.current.surfaceHi,
                    )
                    Text(Fmt.hm(current.stop, normalClock), color = C.dim, fontSize = 14.sp)
                }
                val rightMs = current.stop - now
                // Integer division floors, so 90 s left shows "1 min left". Once past stop, the
                // negative value is held at 0.
                val leftMin = (rightMs / 60_000).coerceAtLeast(0)
                Gap(h = 10)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Pill("Next: ${next?.title ?: "—"}")
                    Pill("$leftMin min left")
                }
            }

            // Transport row — a single line of buttons: the timeshift controls
            // (Rewind / Live), play/pause, then the settings actions.
            Gap(h = 14)
            // Transport. exo state read so the play/pause label tracks reality.
            var playing by androidx.compose.runtime.remember { mutableStateOf(player.exo.isPlaying) }
            var captionsLabel by androidx.compose.runtime.remember {
                mutableStateOf(if (player.captionsOn) "CC on" else "CC off")
            }
            var audioLabel by androidx.compose.runtime.remember {
                // Show the currently-selected audio track as the button label so the
                // user always knows which stream is playing (not a generic "Audio").
                mutableStateOf(player.audioChoices().firstOrNull { it.selected }?.label)
            }
            // Bumped whenever a caption style changes so the labels are re-read.
            var captionsSize by androidx.compose.runtime.remember { mutableIntStateOf(0) }
            // Inline subtitle-style panel (Size / Background / Colour), opened from
            // the CC button's secondary action.
            var stylePanelOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
            // Keyed on player, so a new holder swaps the listener. onDispose removes it so the old
            // player stops writing into this state.
            androidx.compose.runtime.DisposableEffect(player) {
                // Keep the play/pause, CC and audio labels in step with the player.
                val listener = object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        playing = isPlaying
                    }

                    // Track changes are where caption and audio selection show up, so both labels
                    // are re-read here.
                    override fun onTracksChanged(tracks: Tracks) {
                        captionsLabel = if (player.captionsOn) "CC on" else "CC off"
                        audioLabel = player.audioChoices().firstOrNull { it.selected }?.label
                    }
                }
                player.exo.addListener(listener)
                onDispose { player.exo.removeListener(listener) }
            }
            // captionsSize works as a change counter. The labels are read from settings only when
            // it is bumped.
            val sizeLabel = remember(captionsSize) {
                CaptionLooks.sizeLabel(app.settings.raw("subtitles_font_size"))
            }
            val bgLabel = remember(captionsSize) {
                CaptionLooks.bgLabel(app.settings.raw("subtitles_background"))
            }
            // Attached to the Play/Pause chip. The LaunchedEffect(Unit) below requests focus once
            // each time the bar enters composition.
            val firstFocus = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }

            if (stylePanelOpen) {
                // Inline subtitle style editor: size, background, colour.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(bottom = 10.dp)) {
                    ControlChip("Size: $sizeLabel") { captionsSize += 1 }
                    ControlChip("Background: $bgLabel") { captionsSize += 1 }
                    ControlChip("Color") { captionsSize += 1 }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Timeshift transport: Rewind, and Live to jump back to the edge.
                if (player.timeshift.enabled && channel != null || live) {
                    ControlChip("Rewind") { player.rewind() }
                    ControlChip("Live") { player.seekToLive() }
                }
                ControlChip(if (playing) "Pause" else "Play", Modifier.focusRequester(firstFocus)) {
                    // Flips the label at once instead of waiting for onIsPlayingChanged. The
                    // listener later overwrites it with the player's real state.
                    val np = !(playing); playing = np; player.exo.playWhenReady = np
                }
                if (onRecord != null) ControlChip(if (recording) "Stop recording" else "Record") { onRecord() }
                if (onRemind != null) ControlChip("Remind") { onRemind() }
                // Subtitles + Audio carry the *selected* choice as their label so the
                // user always knows what's active.
                ControlChip(captionsLabel, Modifier, { stylePanelOpen = !stylePanelOpen }) {
                    // Relabelled here because the listener only refreshes this label on a track
                    // change.
                    player.captionsOn = !player.captionsOn
                    captionsLabel = if (player.captionsOn) "CC on" else "CC off"
                }
                ControlChip("Size: $sizeLabel") { captionsSize += 1 }
                ControlChip("Background: $bgLabel") { captionsSize += 1 }
                // This is re-read on every recomposition, so the Audio chip appears or disappears
                // as the track count changes.
                val choices = player.audioChoices()
                // Cycling is only offered with more than one track. The label falls back to the
                // first choice when no track reports selected.
                if (choices.size > 1) ControlChip("Audio: ${audioLabel ?: choices.first().label}") {
                    val options = player.audioChoices()
                    // indexOfFirst gives -1 when nothing is selected, so (−1 + 1) % n picks the
                    // first option. The last option wraps to index 0, e.g. with 3 options,
                    // selected 2 goes to 0.
                    val nextChoice = options[(options.indexOfFirst { it.selected } + 1) % options.size]
                    player.selectAudio(nextChoice)
                    audioLabel = nextChoice.label
                }
            }
            // Focus the Play/Pause chip as soon as the bar appears.
            androidx.compose.runtime.LaunchedEffect(Unit) { firstFocus.requestFocus() }
        }
    }
}
