package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Series

@Composable
fun RemindersScreen(app: MdetvApp, onDone: () -> Unit) {
    // Bumped after a reminder is cancelled so the sorted list is rebuilt.
    val version = remember { mutableIntStateOf(0) }
    val reminders = remember(version.intValue) {
        val store = app.reminders
        // Copies the store under its lock, so the screen never iterates the live collection while
        // another thread changes it; the copy is rebuilt only when version changes.
        synchronized(store.gate) { store.items.sortedBy { it.startMs } }
    }
    val firstFocus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(C.scrim)) {
        Column(Modifier.fillMaxHeight().background(C.current.bg).padding(24.dp)) {
            Header("Guide", "Reminders")
            Body(
                "Notify me when a future show is about to start. When it pops up, WATCH tunes that channel. OK here cancels a reminder.",
                true
            )
            Gap(height = 12)
            if (reminders.isEmpty()) {
                Body("No reminders. In the live guide, press OK on a future programme.", true)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    itemsIndexed(reminders) { index, reminder ->
                        FocusRow(
                            modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                            onClick = {
                                app.reminders.cancel(reminder)
                                version.intValue++
                            }
                        ) {
                            Body(reminder.title, true)
                        }
                    }
                }
            }
        }
    }
    // Keyed on the list, so after a cancel the rebuilt list moves focus back to the first row.
    // runCatching absorbs the throw when the requester is not attached yet.
    LaunchedEffect(reminders) {
        if (reminders.isNotEmpty()) runCatching { firstFocus.requestFocus() }
    }
}

@Composable
fun SeriesScreen(
    app: MdetvApp,
    s: Series,
    setBack: (((() -> Boolean)?) -> Unit)?,
    onPlay: (Episode, List<Episode>) -> Unit
) {
    // Null means still loading, which differs from a series with no episodes.
    val episodes: MutableState<List<Episode>?> = remember { mutableStateOf(null) }
    LaunchedEffect(s.id) {
        episodes.value = app.episodes(s)
    }
    // -1 means no season picked yet; the first season is shown then.
    val selectedSeason = remember { mutableIntStateOf(-1) }
    val inEpisodes = remember { mutableStateOf(false) }
    val seasonFocus = remember { FocusRequester() }
    // Registered once per screen; the handler returns true only when it consumed Back by leaving
    // the episode list. Disposal clears it.
    DisposableEffect(Unit) {
        // Back from the episode list returns focus to the season row first.
        setBack?.invoke {
            if (inEpisodes.value) {
                inEpisodes.value = false
                runCatching { seasonFocus.requestFocus() }
                true
            } else {
                false
            }
        }
        onDispose { setBack?.invoke(null) }
    }
    // The set drops duplicates but keeps first-seen order, so seasons follow episode order and are
    // not sorted; seasons 2,1,2 give [2, 1].
    val seasons = (episodes.value ?: emptyList()).map { it.season }.toMutableSet().toList()
    val all = episodes.value ?: emptyList()
    // Resume an episode in progress, else the first one not watched yet.
    val resume = all.firstOrNull {
        // Progress of 5 seconds or less does not count as resumable. The fallback also takes
        // episodes with no progress at all, because null state is not "watched".
        app.library.progress(it.key)?.state == "watching" &&
            (app.library.progress(it.key)?.positionSec ?: 0.0) > 5.0
    } ?: all.firstOrNull { app.library.progress(it.key)?.state != "watched" }
    val resumeFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(C.current.bg).padding(28.dp)) {
        Header("TV show", s.name)
        s.plot?.let { Body(it, true) }
        Gap(height = 12)
        if (resume != null) {
            FocusRow(
                modifier = Modifier.focusRequester(resumeFocus),
                onClick = { onPlay(resume, all) }
            ) {
                Body("Continue: " + resume.title, true)
            }
            Gap(height = 12)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(seasons) { index, season ->
                FocusRow(
                    modifier = if (index == 0) Modifier.focusRequester(seasonFocus) else Modifier,
                    onClick = {
                        selectedSeason.intValue = season
                        inEpisodes.value = false
                    }
                ) {
                    Body("Season $season", true)
                }
            }
        }
        Gap(height = 12)
        val shown = all.filter {
            // With no season picked and no episodes, season is null and nothing is shown.
            val season = if (selectedSeason.intValue < 0) seasons.firstOrNull() else selectedSeason.intValue
            season != null && it.season == season
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(shown) { episode ->
                FocusRow(
                    onClick = {
                        inEpisodes.value = true
                        onPlay(episode, all)
                    }
                ) {
                    Body(episode.title, true)
                }
            }
        }
    }
    // Re-run when episodes load or the resume target changes, because the Continue row only exists
    // while resume is non-null.
    LaunchedEffect(all, resume) {
        if (resume != null) runCatching { resumeFocus.requestFocus() }
    }
}
