package tv.medellin.mdetv

import tv.medellin.mdetv.data.Connectivity

// Gate states: [None] lets the app through, every other state blocks entry.
sealed interface Gate {
    /** No gate — the normal app flow. */
    data object None : Gate

    /** Maintenance mode, with an optional message and support contact. */
    data class Maintenance(val message: String?, val support: String?) : Gate

    /** The device is deactivated. */
    data object Deactivated : Gate

    /** Login failed, with an optional message. */
    data class LoginProblem(val message: String?) : Gate

    /** No usable connection, classified by [kind], with an optional support contact. */
    data class Outage(val kind: Connectivity, val support: String?) : Gate

    /** Waiting on a provider. */
    data class Waiting(val provider: String?) : Gate

    /** An update to at least [min] is required, optionally downloadable from [url]. */
    data class UpdateRequired(val min: String, val url: String?) : Gate
}
