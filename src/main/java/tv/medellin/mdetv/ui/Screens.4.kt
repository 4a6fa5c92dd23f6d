package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.WatchEntry

// ─── Movie detail ────────────────────────────────────────────────────────────────
@Composable fun MovieScreen(app: MdetvApp, m: Movie, onPlay: (WatchEntry?) -> Unit) {
    var mv by remember { mutableStateOf(m) }
    // Keyed on the id, so details load once per movie. A failed fetch leaves the passed-in movie
    // showing, and mv starts as m so the screen renders before the fetch.
    LaunchedEffect(m.id) { runCatching { mv = app.client.movieInfo(m) } }
    val entry = app.library.progress(m.key)
    // Only offer resuming an entry that is in progress and past the first few seconds.
    val resume = entry?.takeIf { it.state == "watching" && it.positionSec > 5 }
    val firstFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().background(C.current.bg).padding(40.dp), Arrangement.Start, Alignment.Top) {
        VodPoster(m.poster, Modifier.size(260.dp, 390.dp).clip(RoundedCornerShape(10.dp)), 520, 780)
        Column(Modifier.padding(start = 32.dp)) {
            Eyebrow("Movie")
            Title(mv.name, 32)
            // Null parts and a zero rating are dropped, so 2019, Drama and 6.84 give "2019  ·
            // Drama  ·  ★ 6.8".
            Body(listOfNotNull(mv.year, mv.genre, mv.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }).joinToString("  ·  "), true)
            Gap(h = 10)
            mv.plot?.let { Body(it, true) }
            Gap(h = 16)
            Column(Modifier.width(360.dp)) {
                if (resume != null) FocusRow(Modifier.focusRequester(firstFocus), onClick = { onPlay(resume) }) {
                    Title("Resume", 17)
                }
                // Initial focus goes to the first button shown: Resume when there is one,
                // otherwise this one.
                FocusRow(if (resume == null) Modifier.focusRequester(firstFocus) else Modifier, onClick = { onPlay(null) }) {
                    Title(if (resume != null) "Play from start" else "Play", 17)
                }
                FocusRow(onClick = { app.library.toggleFavorite(m) }) {
                    Title(if (app.library.isFavorite(m)) "★ Watchlist" else "☆ Watchlist", 17)
                }
            }
            // The failure is caught so that a focus request that throws cannot crash the screen.
            LaunchedEffect(m.key) { runCatching { firstFocus.requestFocus() } }
        }
    }
}

// ─── Up-next prompt (autoplay) ──────────────────────────────────────────────────
@Composable fun NextEpisodePrompt(next: String?, onPlay: () -> Unit, onStay: () -> Unit) {
    var seconds by remember { mutableIntStateOf(8) }
    var done by remember { mutableStateOf(false) }
    // Acts only once: the first of countdown, play or cancel wins.
    fun finish(play: Boolean) {
        if (done) return
        done = true
        if (play) onPlay() else onStay()
    }
    LaunchedEffect(Unit) {
        // Ticks once per second from 8, so the label counts 8 down to 1 and play starts after
        // about 8 seconds. The loop also exits early once a button has acted, and finish then does
        // nothing.
        while (seconds > 0 && !done) { kotlinx.coroutines.delay(1000); seconds -= 1 }
        finish(true)
    }
    Choice(
        title = "Still watching? Play next episode?",
        subtitle = next,
        options = listOf(
            "Play next (${seconds})" to { finish(true) },
            "Cancel" to { finish(false) },
        ),
    ) { }
}
