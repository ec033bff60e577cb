/*
 * Fetches release metadata and downloads an update package over HTTPS. fetch reads a JSON body
 * capped at MAX_METADATA_BYTES and passes it to PublicRelease.parse. download streams the package
 * through copyVerified into a temporary file, renaming it only after the size and SHA-256 match
 * the release. Both use connection for their settings and disconnect in finally. A failed check
 * throws: require gives IllegalArgumentException, check gives IllegalStateException.
 */
package ru.dalvitra.driverassistant.product

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Every connection is opened through connect, so it can be replaced; the default casts, so a URL
 * that does not open an HTTPS connection throws ClassCastException.
 */
class PublicUpdater(
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) {
    private fun connection(url: String) = (connect(URL(url))).apply {
        // With redirects off, a 3xx answer comes back unchanged and fails the 200 check.
        instanceFollowRedirects = false
        connectTimeout = 8_000
        readTimeout = 15_000
        useCaches = false
        // Asking for uncompressed bytes keeps Content-Length and the counted bytes in terms of the
        // file itself, which the size checks rely on.
        setRequestProperty("Accept-Encoding", "identity")
    }

    fun fetch(): PublicRelease {
        val connection = connection("$UPDATE_ORIGIN/updates/current.json")
        try {
            check(connection.responseCode == 200)
            // Content-Length is -1 when absent, which passes here; the read loop still enforces
            // the cap.
            require(connection.contentLengthLong <= MAX_METADATA_BYTES)
            val deadline = System.nanoTime() + 20_000_000_000
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    // Give up if the metadata is not fully read before the deadline
                    check(System.nanoTime() < deadline)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so a body of 4096 bytes is accepted and one of 4097
                    // is rejected.
                    require(output.size() + read <= MAX_METADATA_BYTES)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            return PublicRelease.parse(body.toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }

    fun download(
        release: PublicRelease,
        directory: File,
        cancelled: () -> Boolean = { false },
    ): File {
        check(directory.isDirectory || directory.mkdirs())
        val partial = File.createTempFile("azimuth-", ".part", directory)
        var connection: HttpsURLConnection? = null
        try {
            connection = connection(release.apkUrl)
            check(connection.responseCode == 200)
            require(
                connection.contentLengthLong == -1L ||
                    connection.contentLengthLong == release.sizeBytes,
            )
            partial.outputStream().buffered().use { output ->
                connection.inputStream.use { input ->
                    copyVerified(input, output, release, cancelled)
                }
            }
            // copyVerified can finish just as cancellation arrives; this check stops the rename in
            // that case.
            check(!cancelled())
            // For example, azimuth-123.part becomes azimuth-123.apk in the same directory.
            val finished = partial.resolveSibling(
                partial.name.removeSuffix(".part") + ".apk",
            )
            Files.move(
                partial.toPath(),
                finished.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            return finished
        } finally {
            connection?.disconnect()
            // After a successful move there is nothing left to delete; on any failure this removes
            // the partial file.
            partial.delete()
        }
    }

    companion object {
        private const val MAX_METADATA_BYTES = 4 * 1024

        fun copyVerified(
            input: InputStream,
            output: OutputStream,
            release: PublicRelease,
            cancelled: () -> Boolean = { false },
        ) {
            // Two minutes for the whole copy, checked only between reads, so a single blocking
            // read is not cut short by it.
            val deadline = System.nanoTime() + 120_000_000_000
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (!cancelled() && System.nanoTime() < deadline) {
                val read = input.read(buffer)
                // Only at end of stream are the exact size and the digest compared, so a truncated
                // stream fails here.
                if (read < 0) {
                    require(total == release.sizeBytes)
                    // Lowercase two-digit hex per byte gives 64 characters; release.sha256 must be
                    // in that form to match.
                    val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                    require(actual == release.sha256)
                    return
                }
                total += read
                // Checked before hashing or writing, so an oversized stream fails as soon as it
                // passes sizeBytes.
                require(total <= release.sizeBytes)
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
            error("Download cancelled or timed out")
        }
    }
}
