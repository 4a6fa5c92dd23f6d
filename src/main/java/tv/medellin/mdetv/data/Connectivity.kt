package tv.medellin.mdetv.data

/** What an outage could not reach: the control panel, or the playlist's provider. */
enum class Connectivity { CONTROL, PROVIDER }
