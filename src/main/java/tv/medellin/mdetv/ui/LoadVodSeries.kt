package tv.medellin.mdetv.ui

import tv.medellin.mdetv.MdetvApp

/** Load the VOD list, or the series list when [series] is set. */
fun loadVodSeries(app: MdetvApp, series: Boolean) { app.loadVod(series) }
