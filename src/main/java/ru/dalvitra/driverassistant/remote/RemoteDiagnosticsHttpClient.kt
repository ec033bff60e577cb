/*
 * Talks to the remote diagnostics HTTPS service. Enrolment trades a pairing code for a device ID
 * and token, and each later call reads the current token through the supplied lambda, returning
 * early with null or false when there is none. Every call except the APK download goes through
 * request, which refuses redirects, writes an optional fixed-length body, accepts only the listed
 * statuses and turns any exception into null.
 */
package ru.dalvitra.driverassistant.remote

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class RemoteDiagnosticsHttpClient(
    private val baseUrl: String,
    private val token: () -> String?,
) : RemoteDiagnosticsApi {
    /**
     * Returns null without any network call when baseUrl is blank or the pairing code is outside
     * 16..200 characters. For example, a 15-character code is rejected here.
     */
    fun enroll(installId: String, pairingCode: String): RemoteEnrollment? {
        if (baseUrl.isBlank() || pairingCode.length !in 16..200) return null
        val body = JSONObject()
            .put("installId", installId)
            .put("pairingCode", pairingCode)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val response =
            request("POST", "/v1/devices/enroll", "application/json", body) ?: return null
        // A missing field, a malformed UUID or an out-of-range token throws inside runCatching and
        // becomes null, so a partial enrolment is never returned. Parsing the ID through UUID and
        // back yields its canonical lowercase hyphenated form.
        return runCatching {
            val json = JSONObject(response.toString(Charsets.UTF_8))
            val deviceId =
                UUID.fromString(json.getString("deviceId"))
                    .toString()
            val token = json.getString("token").takeIf { it.length in 32..200 }
                ?: error("invalid token")
            RemoteEnrollment(deviceId, token)
        }.getOrNull()
    }

    fun fetchConfig(): RemoteDiagnosticsConfig? {
        val validToken = token() ?: return null
        val response =
            request(
                "GET",
                "/v1/config",
                bearerToken = validToken,
                acceptedStatuses = setOf(200),
            ) ?: return null
        return RemoteDiagnosticsConfig.parse(response.toString(Charsets.UTF_8))
    }

    fun fetchUpdateManifest(): RemoteUpdateManifest? {
        val validToken = token() ?: return null
        val response =
            request(
                "GET",
                "/v1/update",
                bearerToken = validToken,
                acceptedStatuses = setOf(200),
            ) ?: return null
        return RemoteUpdateManifest.parse(response.toString(Charsets.UTF_8))
    }

    /**
     * Returns true only when the streamed file has exactly manifest.sizeBytes bytes and its
     * SHA-256 hex equals manifest.sha256. On any other outcome the existing destination file is
     * not replaced.
     */
    fun downloadUpdate(
        manifest: RemoteUpdateManifest,
        destination: File,
    ): Boolean =
        runCatching {
            val validToken = token() ?: return false
            destination.parentFile?.mkdirs()
            // The temporary file sits beside the destination, so the ATOMIC_MOVE below stays
            // within one directory. Any leftover from an earlier attempt is removed first.
            val temporary = destination.resolveSibling(destination.name + ".tmp")
            temporary.delete()
            val connection = (URL("$baseUrl/v1/update/apk").openConnection() as HttpsURLConnection)
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 30_000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $validToken")
                // A declared length that differs from the manifest aborts before any byte is read.
                // A response without a length reports -1 and so does not match a positive manifest
                // size.
                if (connection.responseCode != 200 ||
                    connection.contentLengthLong != manifest.sizeBytes
                ) {
                    return false
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var valid = true
                BufferedOutputStream(temporary.outputStream(), 8192).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The size is checked on each chunk so that an oversized stream stops
                            // early. With sizeBytes 100000, the total reaches 131072 after two
                            // 65536-byte reads, check throws, and the handler below deletes the
                            // temporary file.
                            valid = total <= manifest.sizeBytes
                            check(valid) { "oversized apk" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Size and hash are compared again after the stream ends, because a short stream
                // passes the per-chunk check.
                valid = total == manifest.sizeBytes && digest.digest().toHex() == manifest.sha256
                if (valid) {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } else {
                    temporary.delete()
                }
                valid
            } finally {
                connection.disconnect()
            }
        }.getOrElse {
            // Any exception lands here, including the oversize check, an I/O error or a failed
            // move, and the partial temporary file is removed.
            destination.resolveSibling(destination.name + ".tmp").delete()
            false
        }

    @Suppress("LongParameterList")
    fun sendHeartbeat(
        appVersion: String,
        sessionActive: Boolean,
        pendingBlocks: Int,
        uploadedInLastRun: Int,
        lastUploadSucceeded: Boolean,
        updateStatus: RemoteUpdateStatus,
    ): Boolean {
        val validToken = token() ?: return false
        // Counters are clamped before sending: pendingBlocks -5 becomes 0 and uploadedInLastRun
        // 250 becomes 100.
        val body =
            JSONObject()
                .put("schemaVersion", 1)
                .put("appVersion", appVersion)
                .put("timestampMs", System.currentTimeMillis())
                .put("sessionActive", sessionActive)
                .put("pendingBlocks", pendingBlocks.coerceIn(0, 1_000_000))
                .put("uploadedInLastRun", uploadedInLastRun.coerceIn(0, 100))
                .put("lastUploadSucceeded", lastUploadSucceeded)
                .put("updateStatus", updateStatus.wireValue)
                .toString()
                .toByteArray(Charsets.UTF_8)
        return request(
            "POST",
            "/v1/heartbeat",
            "application/json",
            body,
            validToken,
            acceptedStatuses = setOf(200),
        ) != null
    }

    /**
     * The whole gzip file is read into memory and sent with its checksum in X-Content-SHA256.
     * Either 201 or 204 counts as success.
     */
    override fun upload(block: RemoteDiagnosticBlock): Boolean {
        val validToken = token() ?: return false
        val response =
            request(
                method = "PUT",
                path = "/v1/diagnostic-blocks/" + block.sessionId + "/" + block.blockName,
                contentType = "application/gzip",
                body = block.file.readBytes(),
                bearerToken = validToken,
                checksum = block.checksum,
                acceptedStatuses = setOf(201, 204),
            )
        return response != null
    }

    /**
     * Returns the response body, an empty array for 204, or null for an unaccepted status, an
     * oversized body or any exception. Once the connection is opened, finally disconnects it.
     * Redirects are not followed, so a 3xx status is never in the accepted sets used here.
     */
    private fun request(
        method: String,
        path: String,
        contentType: String? = null,
        body: ByteArray? = null,
        bearerToken: String? = null,
        checksum: String? = null,
        acceptedStatuses: Set<Int> = setOf(201),
    ): ByteArray? =
        runCatching {
            val connection = (URL("$baseUrl$path").openConnection() as HttpsURLConnection)
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 10_000
                connection.instanceFollowRedirects = false
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(body.size)
                    contentType?.let { connection.setRequestProperty("Content-Type", it) }
                }
                bearerToken?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                checksum?.let { connection.setRequestProperty("X-Content-SHA256", it) }
                body?.let { bytes ->
                    connection.outputStream.use { output ->
                        output.write(bytes)
                    }
                }
                if (connection.responseCode !in acceptedStatuses) return null
                // A 204 response has no body, so the stream is not read. The empty array keeps the
                // result non-null, which callers treat as success.
                if (connection.responseCode == 204) return ByteArray(0)
                val response = connection.inputStream.use { it.readLimited() }
                response
            } finally {
                connection.disconnect()
            }
        }.getOrNull()

    // Returns null once the response exceeds MAX_RESPONSE_BYTES.
    private fun InputStream.readLimited(): ByteArray? {
        val buffer = ByteArray(4096)
        val output = ByteArrayOutputStream()
        var total = 0
        while (true) {
            val read = read(buffer)
            if (read < 0) return output.toByteArray()
            total += read
            // The cap is checked on the running total before buffering. Four full 4096-byte reads
            // reach exactly 16384 and are kept, while one more byte returns null.
            if (total > MAX_RESPONSE_BYTES) return null
            output.write(buffer, 0, read)
        }
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 16 * 1024
    }
}
