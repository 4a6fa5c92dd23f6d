package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

/** Move to the home screen when the current screen is hidden, or is the Menu. */
internal fun resetHiddenScreens(
    isTv: Boolean,
    hideSports: Boolean,
    hideMovies: Boolean,
    hideSeries: Boolean,
    screenState: MutableState<Screen>,
) {
    val home = tvHomeScreen(isTv)
    if (hideSports && screenState.value == Screen.Sports) screenState.value = home
    // Vod(false) is the movie listing and Vod(true) the series listing.
    if (hideMovies && (screenState.value == Screen.Vod(false) ||
                screenState.value is Screen.MovieDetails)
    ) screenState.value = home
    if (hideSeries && (screenState.value == Screen.Vod(true) ||
                screenState.value is Screen.SeriesDetails)
    ) screenState.value = home
    // Menu always falls back to home, whatever the hide flags.
    if (screenState.value == Screen.Menu) screenState.value = home
}
