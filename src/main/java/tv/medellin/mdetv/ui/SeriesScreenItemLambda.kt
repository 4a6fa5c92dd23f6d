/*
 * Builds the series screen rows: episode rows, saved recording rows and season tabs. Each takes
 * its item from a list by index and wraps its content in FocusRow with remembered click and back
 * handlers. A season tab click writes selectedSeason and sets inEpisodes true, and back on a
 * season or episode row sets it false. A recording click fills picking with a title, the label
 * "Saved" and action pairs, and its delete action bumps tick.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.DateFormat
import java.util.Date
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.RecordingStorage

// Row of the episode list on the series screen.
@Composable
fun SeriesEpisodeItem(
    episodes: List<Episode>,
    idx: Int,
    app: MdetvApp,
    playbackClickAction: (Episode, List<Episode>) -> Unit,
    show: List<Episode>,
    inEpisodes: MutableState<Boolean>
) {
    val ep = episodes[idx]
    val prog = app.library.progress(ep.key)
    // Keyed on all three captured values, so the lambda is rebuilt only when one changes; the full
    // show list is passed along with the episode.
    val onClick = remember(playbackClickAction, ep, show) { { playbackClickAction(ep, show) } }
    // No keys, so the lambda keeps the first inEpisodes object it saw for the row's lifetime.
    val onBack = remember { { inEpisodes.value = false } }
    FocusRow(onClick = onClick, onBack = onBack) { focused ->
        EpisodeRowContent(ep, prog, focused)
    }
}

// Row of the saved recordings list; a click opens the action picker for the file.
@Composable
private fun RecordingItem(
    recordings: List<File>,
    idx: Int,
    onPlay: (File) -> Unit,
    app: MdetvApp,
    tick: MutableIntState,
    picking: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>
) {
    val file = recordings[idx]
    // Medium date with short time, in the default locale, from the file's last-modified
    // milliseconds.
    val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(file.lastModified()))
    val size = RecordingStorage.sizeLabel(file.length())
    val onClick = remember(file, onPlay, app) {
        {
            picking.value = Triple(
                file.nameWithoutExtension,
                "Saved",
                listOf<Pair<String, () -> Unit>>(
                    "Play" to { onPlay(file) },
                    "Delete this recording" to {
                        // The Boolean result of delete is dropped; tick is bumped either way.
                        file.delete()
                        tick.intValue += 1
                    }
                )
            )
        }
    }
    FocusRow(onClick = onClick) { focused ->
        RecordingRowContent(file, size, date, focused)
    }
}

// Season tab on the series screen; until a season is picked the first of fallbackSeasons counts as selected.
@Composable
fun SeasonTabItem(
    seasons: List<Int>,
    idx: Int,
    firstFocus: FocusRequester,
    fallbackSeasons: List<Int>,
    selectedSeason: MutableIntState,
    inEpisodes: MutableState<Boolean>
) {
    val season = seasons[idx]
    Box(Modifier.width(140.dp)) {
        // Only the first tab gets firstFocus.
        val rowModifier = if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier
        // A negative selectedSeason means none is picked yet; for example, -1 with fallbackSeasons
        // [3, 4] gives current 3, so only the season-3 tab is selected, and an empty fallback list
        // gives null, selecting none.
        val current: Int? = if (selectedSeason.intValue < 0) fallbackSeasons.firstOrNull() else selectedSeason.intValue
        val selected = current != null && season == current
        val onClick = remember(season) {
            {
                selectedSeason.intValue = season
                inEpisodes.value = true
            }
        }
        val onBack = remember { { inEpisodes.value = false } }
        FocusRow(rowModifier, selected, onClick, onBack) { focused ->
            SeasonTabContent(season, focused)
        }
    }
}
