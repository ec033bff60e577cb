/*
 * Runs one diagnostics sync pass: after the enabled and enrolled gate, it fetches the server
 * config, uploads queued blocks if allowed, then sends a heartbeat with session state, queue size
 * and upload outcome.
 */
package ru.dalvitra.driverassistant.remote

import android.content.Context
import java.io.File
import ru.dalvitra.driverassistant.diagnostics.DiagnosticSessionController

class RemoteDiagnosticsRuntime(context: Context, baseUrl: String) {
    private val preferences = RemoteDiagnosticsPreferences(context)
    private val controller = DiagnosticSessionController(context)
    private val queue = DiagnosticBlockQueue(File(context.filesDir, "diagnostics"), preferences)
    /**
     * The token is supplied as a function, so the client reads it from preferences when called
     * rather than once at construction.
     */
    private val api = RemoteDiagnosticsHttpClient(baseUrl) { preferences.token }
    private val uploader = DiagnosticBlockUploader(queue, api)

    fun syncOnce(appVersion: String): DiagnosticUploadResult? {
        if (!preferences.enabled || !preferences.isEnrolled) return null
        // A failed config fetch falls back to the default config values.
        val config = api.fetchConfig() ?: RemoteDiagnosticsConfig()

        val result = if (config.uploadEnabled) {
            uploader.uploadPending(config.maxBlocksPerRun)
        } else {
            DiagnosticUploadResult(uploadedCount = 0, completed = true)
        }

        api.sendHeartbeat(
            appVersion,
            controller.isActive(),
            queue.pending(101).size,
            result.uploadedCount,
            result.completed,
            preferences.updateStatus
        )
        return result
    }
}
