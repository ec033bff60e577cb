/*
 * Parses an update manifest from JSON and validates every field; any missing, mistyped or
 * out-of-range value makes parse return null instead of throwing.
 */
package ru.dalvitra.driverassistant.remote

import java.util.Locale
import org.json.JSONObject

data class RemoteUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long
) {
    fun isNewerThan(installedVersionCode: Int): Boolean = versionCode > installedVersionCode

    companion object {
        /**
         * 100 MiB, that is 104,857,600 bytes, the upper bound for sizeBytes.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L

        fun parse(json: String): RemoteUpdateManifest? = runCatching {
            val root = JSONObject(json)
            val versionCode = root.getInt("versionCode")
            check(versionCode in 1..2_000_000_000) { "invalid version" }
            val versionName = root.getString("versionName")
            // The regex must match the whole string: "1.2.3" passes, while "1.2" and "v1.2.3"
            // fail.
            check(versionName.matches(Regex("""\d+\.\d+\.\d+"""))) { "invalid version name" }
            // Lowercased before the check, so uppercase hex digits are accepted.
            val sha256 = root.getString("sha256").lowercase(Locale.ROOT)
            check(sha256.matches(Regex("[0-9a-f]{64}"))) { "invalid checksum" }
            val sizeBytes = root.getLong("sizeBytes")
            check(sizeBytes in 1..MAX_APK_BYTES) { "invalid size" }
            RemoteUpdateManifest(versionCode, versionName, sha256, sizeBytes)
        }.getOrNull()
    }
}
