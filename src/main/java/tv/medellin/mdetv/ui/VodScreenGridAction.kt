/*
 * Records whether focus is in the grid: modes 0 and 2 set true, others false.
 */
package tv.medellin.mdetv.ui

class VodScreenGridAction(
	private val classId: Int,
	private val inGrid: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		when (classId) {
			0, 2 -> { inGrid.value = true }
			else -> { inGrid.value = false }
		}
	}
}
