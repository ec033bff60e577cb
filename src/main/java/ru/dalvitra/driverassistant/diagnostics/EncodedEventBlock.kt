/*
 * Holds one gzip-compressed block of event lines, the lowercase hex SHA-256 of those compressed
 * bytes, and how many events it contains.
 */
package ru.dalvitra.driverassistant.diagnostics

internal data class EncodedEventBlock(
    val compressedBytes: ByteArray,
    val sha256: String,
    val eventCount: Int,
)
