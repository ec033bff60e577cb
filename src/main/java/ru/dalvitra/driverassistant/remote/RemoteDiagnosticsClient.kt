/*
 * Renders bytes as lowercase two-digit hex, for example 0x0A becomes 0a.
 */
package ru.dalvitra.driverassistant.remote

internal fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
