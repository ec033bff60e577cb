/*
 * Turns a list of event lines into newline-terminated UTF-8 text compressed with gzip, with a hex
 * SHA-256 taken over the compressed bytes, and reads such blocks back as lines. Because the digest
 * covers the compressed form, verify can check the bytes exactly as they are stored.
 */
package ru.dalvitra.driverassistant.diagnostics

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

internal class GzipEventBlockCodec {

    fun encode(events: List<String>): EncodedEventBlock {
        require(events.isNotEmpty()) { "A block must contain at least one event" }
        val compressed = ByteArrayOutputStream().use { output ->
            GZIPOutputStream(output).bufferedWriter(Charsets.UTF_8).use { writer ->
                events.forEach { event ->
                    writer.write(event)
                    writer.newLine()
                }
            }
            // This runs after the writer's use block has closed the gzip stream, so the gzip
            // trailer is already in the buffer.
            output.toByteArray()
        }
        return EncodedEventBlock(compressed, sha256(compressed), events.size)
    }

    fun decode(compressedBytes: ByteArray): List<String> =
        GZIPInputStream(ByteArrayInputStream(compressedBytes))
            .bufferedReader(Charsets.UTF_8)
            .useLines { lines -> lines.toList() }

    fun verify(compressedBytes: ByteArray, expectedSha256: String): Boolean {
        val actual = sha256(compressedBytes).toByteArray(Charsets.US_ASCII)
        val expected = expectedSha256.toByteArray(Charsets.US_ASCII)
        // MessageDigest.isEqual compares byte by byte, so an uppercase stored digest does not
        // match the lowercase one produced here.
        return MessageDigest.isEqual(actual, expected)
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }
}
