/*
 * A sealed set of screens, so a when over Screen can be exhaustive without an else branch. Vod and
 * the two detail screens carry data, and the rest are singletons.
 */
package tv.medellin.mdetv

import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

/** Which screen is showing. */
sealed interface Screen {
    data object Guide : Screen
    data object Live : Screen
    data object Menu : Screen
    data object Search : Screen
    /**
     * As a data class, Vod compares by value, so two Vod(true) instances are equal.
     */
    data class Vod(val series: Boolean) : Screen
    data object Sports : Screen
    data object Playlists : Screen
    data object Reminders : Screen
    data object Recent : Screen
    data object Recordings : Screen // the USB recordings library
    data object Management : Screen
    data object Settings : Screen
    data object Multiview : Screen
    data class MovieDetails(val m: Movie) : Screen
    data class SeriesDetails(val s: Series) : Screen
    data object None : Screen
}
