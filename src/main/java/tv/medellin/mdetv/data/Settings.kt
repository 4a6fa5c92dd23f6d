/*
 * Settings keeps app settings as strings in a private SharedPreferences file, and reads fall back
 * to Defaults and then to an empty string. Local writes all go through setRaw, which also tracks
 * keys without the mdetv_ prefix in mdetv_local_keys and tells listeners. applyRemote merges a
 * JSON object into the same file, skips keys that stay on the device, and notifies listeners only
 * for values that actually changed.
 */
package tv.medellin.mdetv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

class Settings(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("mdetv", Context.MODE_PRIVATE)
    /**
     * Each callback gets the key after every setRaw call, and once per changed key after
     * applyRemote.
     */
    val listeners = ArrayList<(String) -> Unit>()

    /**
     * A stored value wins even when it is empty, and a key with no stored value and no default
     * reads as "".
     */
    fun raw(key: String): String = prefs.getString(key, null) ?: Defaults[key] ?: ""
    /**
     * Only the exact string "true" is true, so "True" or "1" read as false.
     */
    fun bool(key: String): Boolean = raw(key) == "true"
    /**
     * An unparsable stored value falls back to the default, so a stored "abc" for clock_size gives
     * 22. Keys with no numeric default give 0.
     */
    fun int(key: String): Int = raw(key).toIntOrNull() ?: (Defaults[key]?.toIntOrNull() ?: 0)

    /**
     * The value comes first here, unlike setRaw.
     */
    fun set(value: Any, key: String) {
        setRaw(key, value.toString())
    }

    // Merge remote key/values into local prefs, skipping keys that stay local-only.
    fun applyRemote(obj: JsonObject) {
        val e = prefs.edit()
        val changed = mutableListOf<String>()
        for ((key, el) in obj) {
            if (key.startsWith("mdetv_last_")) continue
            if (key == "mdetv_control_token") continue
            if (key == "mdetv_reopen_settings") continue
            if (key == "mdetv_conn_warn") continue
            if (key == "mdetv_sticky_mute") continue
            // Booleans and ints are stored in their normal form and other primitives as their
            // content. Arrays and objects are stored as JSON text, so 5 becomes "5" and "abc"
            // becomes abc.
            val v = (el as? JsonPrimitive)?.let {
                it.booleanOrNull?.toString() ?: it.intOrNull?.toString() ?: it.content
            } ?: el.toString()
            // This is compared with raw, so a remote value equal to the effective default is
            // neither written nor announced.
            if (raw(key) != v) { e.putString(key, v); changed += key }
        }
        // Listeners run after apply, which updates the in-memory values at once and writes to disk
        // later.
        if (changed.isNotEmpty()) { e.apply(); changed.forEach { k -> listeners.forEach { it(k) } } }
    }

    fun setRaw(key: String, value: String) {
        // These keys are saved with commit, so they are on disk before setRaw returns.
        val critical = key == "locale" || key == "default_app_theme" ||
            key == "mdetv_reopen_settings" ||
            key == "mdetv_last_playlist" || key == "mdetv_last_channel" ||
            key == "mdetv_last_channel_by_playlist" || key == "mdetv_last_stream" ||
            key == "mdetv_sticky_mute"
        val e = prefs.edit().putString(key, value)
        // record which non-internal keys have been set locally
        if (!key.startsWith("mdetv_")) {
            // A new set is built with plus instead of changing the set that getStringSet returned.
            val set = prefs.getStringSet("mdetv_local_keys", emptySet()) ?: emptySet()
            e.putStringSet("mdetv_local_keys", set + key)
        }
        // critical keys commit synchronously; the rest are applied asynchronously
        if (critical) {
            // commit blocks until the write finishes, and its result is only logged.
            val ok = e.commit()
            Log.i("MDETV", "prefs commit $key ok=$ok")
        } else e.apply()
        // Listeners fire even when the new value equals the old one.
        listeners.forEach { it(key) }
    }

    companion object {
        /**
         * JvmField makes Defaults a static field that Java callers can use directly.
         */
        @JvmField
        val Defaults = mapOf(
            "locale" to "system",
            "default_app_theme" to "default",
            "one_line_epg" to "true",
            "always_clock" to "false",
            "clock_size" to "22",
            "clock_position" to "top_right",
            "hide_sports" to "false",
            "hide_sports_list" to "",
            "user_hidden_sports" to "",
            "hide_vod_series" to "false",
            "hide_movies" to "false",
            "hide_series" to "false",
            "hide_recording" to "true",
            "hide_multiview" to "false",
            "hide_record_logo" to "false",
            "buffer_size" to "default",
            "user_agent" to "",
            "force_app_hls" to "false",
            "VIDEO_SOFTWARE_DECODER" to "false",
            "AUDIO_PASSTHROUGH" to "false",
            "default_audio_language" to "",
            "default_cc_language" to "",
            "subtitles_font_size" to "small",
            "subtitles_background" to "black",
            "subtitles_font_color" to "white",
            "stream_reconnect" to "true",
            "reconnect_time" to "5",
            "ff_bw_speed" to "10",
            "preview_mode" to "false",
            "keep_content" to "true",
            "auto_frame_rate" to "false",
            "default_app_section" to "live_epg",
            "on_playlist" to "play_last",
            "play_last_fullscreen" to "false",
            "startup_boot" to "false",
            "popup_hide_interval" to "5",
            "auto_full_screen" to "0",
            "normal_clock" to "false",
            "network_meter" to "true",
            "epg_offset" to "0",
            "epg_scroll_offset" to "30",
            "epg_logos" to "true",
            "epg_hide_numbers" to "false",
            "EPG_HIDE_CHANNEL_NAME" to "false",
            "back_epg" to "false",
            "up_down" to "true",
            "left_to_groups" to "false",
            "remove_prefixes" to "false",
            "enable_alphabetic" to "provider",
            "DISABLE_CHANNELS_WATCH_TIME" to "false",
            "movies_sort" to "recent",
            "series_sort" to "recent",
            "vod_resume_behavior" to "auto",
            "DISABLE_NEXT_EPISODE" to "false",
            "shared_pref_next_episode_percentage" to "95",
            "parental_enabled" to "false",
            "mdetv_rec_end_late" to "5",
            "epg_update_interval" to "24",
            "mdetv_conn_warn" to "true",
            "mdetv_sticky_mute" to "false",
        )
    }
}
