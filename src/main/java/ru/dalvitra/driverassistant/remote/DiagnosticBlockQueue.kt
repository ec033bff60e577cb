/*
 * Lists diagnostic blocks ready to upload and records uploads. pending scans UUID-named session
 * directories, then each session's blocks folder, both in name order. It keeps files whose .sha256
 * sidecar matches their SHA-256 and drops those whose registry key is already stored; markUploaded
 * stores that key.
 */
package ru.dalvitra.driverassistant.remote

import java.io.File
import java.security.MessageDigest
import java.util.UUID

class DiagnosticBlockQueue(
    private val diagnosticsRoot: File,
    private val registry: UploadedBlockRegistry
) {
    /**
     * The chain is a lazy sequence, so hashing stops once limit unmarked blocks are found; with
     * limit 3 and five valid unmarked blocks, only the first three are read.
     */
    fun pending(limit: Int): List<RemoteDiagnosticBlock> {
        require(limit > 0) { "limit must be positive" }
        return diagnosticsRoot.listFiles { file -> file.isDirectory }
            .orEmpty()
            .sortedBy(File::getName)
            .asSequence()
            .filter(::isUuidName)
            .flatMap { session ->
                val blocks = session.resolve(BLOCKS_DIRECTORY).listFiles { file ->
                    file.isFile && file.name.matches(BLOCK_PATTERN)
                }.orEmpty().sortedBy(File::getName)
                // Blocks without a valid sidecar are skipped now and reconsidered on a later call.
                blocks.asSequence().mapNotNull { committedBlock(session.name, it) }
            }
            .filterNot { registry.contains(it.registryKey) }
            .take(limit)
            .toList()
    }

    fun markUploaded(block: RemoteDiagnosticBlock) {
        registry.add(block.registryKey)
    }

    private fun committedBlock(sessionId: String, block: File): RemoteDiagnosticBlock? {
        val checksumFile = block.resolveSibling("${block.name}$CHECKSUM_SUFFIX")
        if (!checksumFile.isFile) return null
        val expected = checksumFile.readText(Charsets.US_ASCII).trim().lowercase()
        if (!CHECKSUM_PATTERN.matches(expected)) return null
        val size = block.length()
        // Empty files and files over 2 MiB are rejected before the whole file is read into memory.
        if (size !in 1..MAX_BLOCK_BYTES) return null
        if (sha256(block.readBytes()) != expected) return null
        return RemoteDiagnosticBlock(sessionId, block.name, expected, block)
    }

    private fun isUuidName(file: File): Boolean =
        runCatching { UUID.fromString(file.name) }.isSuccess

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    private companion object {
        const val BLOCKS_DIRECTORY: String = "blocks"
        const val CHECKSUM_SUFFIX = ".sha256"
        val BLOCK_PATTERN = Regex("block-\\d{6}\\.jsonl\\.gz")
        val CHECKSUM_PATTERN = Regex("[0-9a-f]{64}")
        const val MAX_BLOCK_BYTES = 2L * 1024L * 1024L
    }
}
