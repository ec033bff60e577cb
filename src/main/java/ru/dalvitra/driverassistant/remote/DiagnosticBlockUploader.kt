/*
 * Uploads pending blocks in order, marking each only after the API accepts it.
 */
package ru.dalvitra.driverassistant.remote

class DiagnosticBlockUploader(
    private val queue: DiagnosticBlockQueue,
    private val api: RemoteDiagnosticsApi
) {
    fun uploadPending(limit: Int): DiagnosticUploadResult {
        var uploaded = 0
        queue.pending(limit).forEach { block ->
            if (!api.upload(block)) return DiagnosticUploadResult(uploaded, false)
            queue.markUploaded(block)
            uploaded += 1
        }
        return DiagnosticUploadResult(uploaded, true)
    }
}
