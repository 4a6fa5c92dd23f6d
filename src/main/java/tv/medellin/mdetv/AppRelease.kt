/*
 * Serializable app release record with a version, build number, optional size, hash and notes, and
 * a download URL.
 */
package tv.medellin.mdetv

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val version: String,
    val build: Int,
    val size: Long = 0,
    val sha256: String? = null,
    val notes: String? = null,
    val url: String
) {
    /**
     * Sets size to 0 and notes to fixed text.
     */
    constructor(build: Int, version: String, sha256: String?, url: String) : this(
        version = version, build = build, size = 0, sha256 = sha256, notes = "Support update", url = url
    )
}
