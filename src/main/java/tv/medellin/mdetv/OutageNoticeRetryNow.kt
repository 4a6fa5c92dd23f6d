package tv.medellin.mdetv

/** Manually retries the outage check from the outage notice. */
suspend fun outageNoticeRetryNow(activity: MainActivity) {
    // A failed recheck shows nothing; only success gets a toast.
    if (activity.app.recheckOutage()) {
        activity.app.setToast("Connection restored")
    }
}
