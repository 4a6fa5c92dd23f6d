// Stand-in for Media3's TrackSelectionParameters: the track preferences, kept as set; buildUpon() and
// build() copy them both ways.
package androidx.media3.common

/**
 * Each language here is a single string; Media3 keeps lists (preferredAudioLanguages,
 * preferredTextLanguages) that these setters fill with one entry, or empty on null.
 */
class TrackSelectionParameters internal constructor(
    val preferredAudioLanguage: String? = null,
    val preferredTextLanguage: String? = null,
    val selectUndeterminedTextLanguage: Boolean = false,
    val preferredTextRoleFlags: Int = 0,
    val ignoredTextSelectionFlags: Int = 0,
    val disabledTrackTypes: Set<Int> = emptySet(),
    val overrides: Map<TrackGroup, TrackSelectionOverride> = emptyMap(),
    val audioOffloadPreferences: AudioOffloadPreferences = AudioOffloadPreferences.DEFAULT,
) {
    fun buildUpon() = Builder(this)

    class Builder internal constructor(p: TrackSelectionParameters) {
        private var preferredAudioLanguage = p.preferredAudioLanguage
        private var preferredTextLanguage = p.preferredTextLanguage
        private var selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage
        private var preferredTextRoleFlags = p.preferredTextRoleFlags
        private var ignoredTextSelectionFlags = p.ignoredTextSelectionFlags
        private val disabledTrackTypes = p.disabledTrackTypes.toMutableSet()
        private val overrides = LinkedHashMap(p.overrides)
        private var audioOffloadPreferences = p.audioOffloadPreferences

        fun setPreferredAudioLanguage(preferredAudioLanguage: String?) = apply { this.preferredAudioLanguage = preferredAudioLanguage }
        fun setPreferredTextLanguage(preferredTextLanguage: String?) = apply { this.preferredTextLanguage = preferredTextLanguage }
        fun setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage: Boolean) =
            apply { this.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage }
        fun setPreferredTextRoleFlags(preferredTextRoleFlags: Int) = apply { this.preferredTextRoleFlags = preferredTextRoleFlags }
        fun setIgnoredTextSelectionFlags(ignoredTextSelectionFlags: Int) = apply { this.ignoredTextSelectionFlags = ignoredTextSelectionFlags }
        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) =
            apply { if (disabled) disabledTrackTypes += trackType else disabledTrackTypes -= trackType }
        fun clearOverridesOfType(trackType: Int) = apply { overrides.values.removeAll { it.type == trackType } }
        // One override per track type: it replaces the overrides of its type.
        fun setOverrideForType(trackOverride: TrackSelectionOverride) =
            apply { clearOverridesOfType(trackOverride.type); overrides[trackOverride.mediaTrackGroup] = trackOverride }
        fun setAudioOffloadPreferences(audioOffloadPreferences: AudioOffloadPreferences) =
            apply { this.audioOffloadPreferences = audioOffloadPreferences }

        fun build() = TrackSelectionParameters(
            preferredAudioLanguage, preferredTextLanguage, selectUndeterminedTextLanguage, preferredTextRoleFlags,
            ignoredTextSelectionFlags, disabledTrackTypes.toSet(), overrides.toMap(), audioOffloadPreferences,
        )
    }

    /**
     * This holds no settings; Media3's also has an offload mode and gapless and speed-change
     * requirements.
     */
    class AudioOffloadPreferences private constructor() {
        companion object {
            val DEFAULT = AudioOffloadPreferences()
        }
    }
}
