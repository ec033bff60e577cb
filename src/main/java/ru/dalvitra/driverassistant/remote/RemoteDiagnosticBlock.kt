/*
 * Describes one verified block; the checksum in registryKey makes rewritten content count as new.
 */
package ru.dalvitra.driverassistant.remote

import java.io.File

data class RemoteDiagnosticBlock(
    val sessionId: String,
    val blockName: String,
    val checksum: String,
    val file: File
) {
    val registryKey: String = "$sessionId/$blockName/$checksum"
}
