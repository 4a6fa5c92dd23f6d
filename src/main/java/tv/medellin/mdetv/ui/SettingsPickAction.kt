/*
 * Applies a picked setting value when invoked as a plain function. The locale key is written
 * straight to preferences with a synchronous commit, and listeners are notified by hand. Any other
 * key goes through setRaw. Either way tick is bumped and picking is cleared afterwards.
 */
package tv.medellin.mdetv.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.MdetvApp

class SettingsPickAction(
    private val pick: CatItem,
    private val value: String,
    private val app: MdetvApp,
    private val tick: MutableIntState,
    private val picking: MutableState<CatItem?>,
) : () -> Unit {
    override fun invoke() {
        if (pick.key == "locale") {
            // The locale is committed to disk at once, kept as a local key and the settings screen is flagged to reopen.
            val settings = app.settings
            val prefs = settings.prefs
            // A null set is read as empty; adding "locale" again leaves the set unchanged.
            val localKeys = prefs.getStringSet("mdetv_local_keys", emptySet()) ?: emptySet()
            Log.i(
                "MDETV",
                "locale disk commit=" + prefs.edit().putString("locale", value)
                    .putString("mdetv_reopen_settings", "true").putStringSet("mdetv_local_keys", localKeys + "locale")
                    .commit() + " value=" + settings.raw("locale")
            )
            for (listener in settings.listeners) listener("locale")
        } else {
            app.settings.setRaw(pick.key, value)
        }
        tick.intValue += 1
        picking.value = null
    }
}
