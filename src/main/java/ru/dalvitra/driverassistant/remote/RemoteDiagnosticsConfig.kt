/*
 * Holds upload settings and parses them from JSON, falling back to defaults for malformed JSON or
 * any schemaVersion other than 1.
 */
package ru.dalvitra.driverassistant.remote

import org.json.JSONObject

data class RemoteDiagnosticsConfig(
    val uploadEnabled: Boolean = true,
    val maxBlocksPerRun: Int = 10,
    val uploadIntervalSeconds: Int = 30,
    val uploadScreenshots: Boolean = false
) {
    companion object {
        fun parse(json: String): RemoteDiagnosticsConfig = runCatching {
            val root = JSONObject(json)
            if (root.optInt("schemaVersion") != 1) return@runCatching RemoteDiagnosticsConfig()
            RemoteDiagnosticsConfig(
                uploadEnabled = root.optBoolean("uploadEnabled", true),
                maxBlocksPerRun = root.optInt("maxBlocksPerRun", 10).takeIf { it in 1..100 } ?: 10,
                uploadIntervalSeconds = root.optInt("uploadIntervalSeconds", 30).takeIf { it in 15..300 } ?: 30,
                uploadScreenshots = false
            )
        }.getOrDefault(RemoteDiagnosticsConfig())
    }
}
