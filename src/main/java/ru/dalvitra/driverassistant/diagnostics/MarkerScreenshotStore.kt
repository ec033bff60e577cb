/*
 * Keeps at most one webp-extension screenshot per marker id in the session's screenshots
 * directory, each paired with a file holding its SHA-256 hex. Construction creates the directory
 * and runs recovery before any store call. Recovery clears leftover temporary files and deletes
 * unpaired images and checksums. It then throws if a kept image no longer matches its hash. Stores
 * write both files under temporary names and move them into place, image first.
 */
package ru.dalvitra.driverassistant.diagnostics

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

@Suppress("MagicNumber")
internal class MarkerScreenshotStore(
    private val sessionDirectory: File,
    private val maxScreenshots: Int,
    private val maxScreenshotBytes: Int = DEFAULT_MAX_SCREENSHOT_BYTES,
) {
    private val screenshotsDirectory = sessionDirectory.resolve(SCREENSHOTS_DIRECTORY)

    init {
        require(maxScreenshots > 0) { "maxScreenshots must be positive" }
        require(maxScreenshotBytes > 0) { "maxScreenshotBytes must be positive" }
        // mkdirs returns false when the directory already exists, so isDirectory is what accepts
        // that case.
        check(screenshotsDirectory.mkdirs() || screenshotsDirectory.isDirectory) {
            "Cannot create marker screenshot directory"
        }
        // Recovery runs before any store, so later counts and existence checks see only complete
        // pairs.
        recover()
    }

    fun store(
        markerId: String,
        imageBytes: ByteArray,
    ): MarkerScreenshotOutcome {
        // The pattern allows only UUID-shaped ids, so the id cannot add path separators to the
        // file name.
        require(MARKER_ID.matches(markerId)) { "Invalid markerId" }
        require(imageBytes.isNotEmpty()) { "Screenshot must not be empty" }
        require(imageBytes.size <= maxScreenshotBytes) { "Screenshot exceeds byte limit" }

        val imageFile = imageFile(markerId)
        val checksumFile = checksumFile(imageFile)
        // An existing pair counts as done; the new bytes are not compared, so the first image for
        // an id is kept.
        if (imageFile.isFile && checksumFile.isFile) {
            return MarkerScreenshotOutcome.AlreadyStored
        }
        // Only webp files are counted; with maxScreenshots 3 and three stored images, even a new
        // id gets CountLimitReached.
        if (storedImageCount() >= maxScreenshots) {
            return MarkerScreenshotOutcome.CountLimitReached
        }

        val temporaryImage = screenshotsDirectory.resolve("${imageFile.name}.tmp")
        val temporaryChecksum = screenshotsDirectory.resolve("${checksumFile.name}.tmp")
        temporaryImage.writeBytes(imageBytes)
        temporaryChecksum.writeText("${imageBytes.sha256Hex()}\n", StandardCharsets.US_ASCII)
        // The image moves before its checksum, so a checksum on disk implies a complete image; a
        // stop between the moves leaves an image without checksum, which recovery deletes.
        Files.move(
            temporaryImage.toPath(),
            imageFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        Files.move(
            temporaryChecksum.toPath(),
            checksumFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        return MarkerScreenshotOutcome.Stored
    }

    private fun recover() {
        screenshotsDirectory.listFiles().orEmpty()
            .filter { it.name.endsWith(".tmp") }
            .forEach { file ->
                check(file.delete()) { "Cannot remove temporary screenshot file" }
            }
        screenshotsDirectory.listFiles().orEmpty()
            .filter { it.extension == IMAGE_EXTENSION }
            .forEach { image ->
                if (!checksumFile(image).isFile) {
                    check(image.delete()) { "Cannot remove incomplete screenshot" }
                }
            }
        screenshotsDirectory.listFiles().orEmpty()
            .filter { it.name.endsWith(CHECKSUM_SUFFIX) }
            .forEach { checksum ->
                val image = screenshotsDirectory.resolve(checksum.name.removeSuffix(CHECKSUM_SUFFIX))
                if (!image.isFile) {
                    check(checksum.delete()) { "Cannot remove orphan screenshot checksum" }
                    return@forEach
                }
                // Trim drops the newline store appends after the hex.
                val expected = checksum.readText(StandardCharsets.US_ASCII).trim()
                // A mismatch throws from init, so the store cannot be built over a changed image.
                check(expected == image.readBytes().sha256Hex()) {
                    "Marker screenshot checksum mismatch"
                }
            }
    }

    private fun storedImageCount(): Int =
        screenshotsDirectory.listFiles().orEmpty().count { it.extension == IMAGE_EXTENSION }

    private fun imageFile(markerId: String): File =
        screenshotsDirectory.resolve("marker-$markerId.$IMAGE_EXTENSION")

    private fun checksumFile(image: File): File = screenshotsDirectory.resolve("${image.name}$CHECKSUM_SUFFIX")

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
     * digest.
     */
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private companion object {
        private val MARKER_ID =
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)
        private const val SCREENSHOTS_DIRECTORY = "screenshots"
        private const val IMAGE_EXTENSION = "webp"
        private const val CHECKSUM_SUFFIX = ".sha256"
        /**
         * 8 MiB, that is 8,388,608 bytes.
         */
        private const val DEFAULT_MAX_SCREENSHOT_BYTES = 8 * 1_024 * 1_024
    }
}
