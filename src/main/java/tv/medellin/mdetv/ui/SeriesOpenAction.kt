/*
 * Binds one series to its handler as a no-argument function object.
 */
package tv.medellin.mdetv.ui

import tv.medellin.mdetv.data.Series

class SeriesOpenAction(
    private val onSeries: (Series) -> Unit,
    private val series: Series,
) : () -> Unit {
    override fun invoke() {
        onSeries(series)
    }
}
