/*
 * Holds the search query as Compose state, so edits trigger recomposition.
 */
package tv.medellin.mdetv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SearchState {
    var query by mutableStateOf("")
}
