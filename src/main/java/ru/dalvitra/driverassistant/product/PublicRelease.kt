/*
 * Checks and serializes a small release manifest for this app. The init block rejects any field
 * outside its bounds, parse caps input size and checks schema and application id before building
 * an instance, and encode writes the same four fields back with those header values, so its output
 * parses again.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

/** Bounded public release manifest. */
data class PublicRelease(
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String
) {
    init {
        require(versionCode in 1L..2_000_000_000L)
        // Three dot-separated groups of one to six digits, such as "1.2.10".
        require(versionName.matches(Regex("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")))
        // At most 100 MiB.
        require(sizeBytes in 1L..104_857_600L)
        // Lowercase hex only, so uppercase digests fail.
        require(sha256.matches(Regex("[0-9a-f]{64}")))
    }

    /**
     * Built from versionName alone.
     */
    val apkUrl: String
        get() = "https://updates.example/downloads/release-$versionName.apk"

    fun encode(): String = JSONObject()
        .put("schemaVersion", 1)
        .put("applicationId", "ru.dalvitra.driverassistant")
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("sizeBytes", sizeBytes)
        .put("sha256", sha256)
        .toString()

    companion object {
        fun parse(text: String): PublicRelease {
            // The limit counts UTF-8 bytes, not characters.
            require(text.toByteArray(Charsets.UTF_8).size <= 4096)
            val document = JSONObject(text)
            require(document.integer("schemaVersion") == 1L)
            require(document.get("applicationId") == "ru.dalvitra.driverassistant")
            return PublicRelease(
                document.integer("versionCode"),
                document.get("versionName") as String,
                document.integer("sizeBytes"),
                document.get("sha256") as String
            )
        }

        private fun JSONObject.integer(name: String): Long {
            val value = get(name)
            // Doubles such as 1.0 fail, even when they are whole numbers.
            require(value is Int || value is Long) { "Invalid integer" }
            return (value as Number).toLong()
        }
    }
}
