/*
 * Composes one poster cell of the movie and series grid. It takes the item at index and picks its
 * image field. It then wraps the card in a focusable row: a click opens the movie or series, and
 * gaining focus marks the grid as active.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class VodScreenGridItem(
	private val items: List<Any>,
	private val firstItem: Any?,
	private val firstPoster: FocusRequester,
	private val onMovie: (tv.medellin.mdetv.data.Movie) -> Unit,
	private val onSeries: (tv.medellin.mdetv.data.Series) -> Unit,
	private val inGrid: androidx.compose.runtime.MutableState<Boolean>,
) {
	@Composable
operator fun invoke(
		scope: LazyGridItemScope,
		index: Int,
	) {
			val item = items[index]
			// Items of any other type get a null poster.
			val poster = when {
			item is tv.medellin.mdetv.data.Movie -> item.poster
			item is tv.medellin.mdetv.data.Series -> item.cover
			else -> null
		}
		// Only the item identical to firstItem binds firstPoster, so an equal duplicate elsewhere
		// cannot claim that focus target.
		val row =
			Modifier
				.then(if (item === firstItem) Modifier.focusRequester(firstPoster) else Modifier)
		FocusRow(
			modifier = row,
			onClick = remember(item, onMovie, onSeries) { VodScreenAction(0, item, onMovie, onSeries) },
			onFocus = remember { VodScreenGridAction(0, inGrid) },
			content = { focused -> VodScreenContent(0, poster)(focused) },
		)
	}
}
