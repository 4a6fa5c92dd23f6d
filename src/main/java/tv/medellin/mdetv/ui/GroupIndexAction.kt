package tv.medellin.mdetv.ui

import androidx.compose.runtime.MutableIntState

// Kinds 0 and 1 select the group at the index itself; any other kind selects index + 2.
fun giAction(kind: Int, index: Int, giState: MutableIntState): () -> Unit = {
	when (kind) {
		// Writes only when the returned lambda runs; kind 2, index 3 gives 5.
		0 -> giState.intValue = index
		1 -> giState.intValue = index
		else -> giState.intValue = index + 2
	}
}
