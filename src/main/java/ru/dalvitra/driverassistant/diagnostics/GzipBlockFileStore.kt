/*
 * Writes JSON event lines to a pending file and, once that file holds eventsPerBlock non-blank
 * lines, commits them as a gzip block with a checksum file under the blocks directory. A commit
 * writes the block, then its checksum, each through a synced temporary file and an atomic move,
 * and only then deletes the pending file. Construction-time recovery uses that order to tell a
 * finished commit from an interrupted one. The pending file and the block it becomes share one
 * six-digit index, which is read from the directory listings on every call rather than kept in
 * memory.
 */
package ru.dalvitra.driverassistant.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class GzipBlockFileStore(
    private val sessionDirectory: File,
    private val codec: GzipEventBlockCodec,
    private val eventsPerBlock: Int,
) {
    init {
        require(eventsPerBlock > 0) { "eventsPerBlock must be positive" }
        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // accepts a reused session.
        check(sessionDirectory.mkdirs() || sessionDirectory.isDirectory) {
            "Cannot create diagnostic session directory"
        }
        check(blocksDirectory().mkdirs() || blocksDirectory().isDirectory) {
            "Cannot create diagnostic blocks directory"
        }
        // Recovery runs before any append, so nextPendingIndex never sees the leftovers of an
        // interrupted commit.
        recover()
    }

    @Synchronized
    @Throws(IOException::class)
    fun append(eventJson: String) {
        require(eventJson.isNotBlank()) { "eventJson must not be blank" }
        FileOutputStream(pendingFile(), true).use { output ->
            output.write((eventJson + "\n").toByteArray(Charsets.UTF_8))
            // The line is synced before the count check, so an appended event is on disk even if
            // the flush that follows fails.
            output.fd.sync()
        }
        // With eventsPerBlock 3, the third append makes the count 3, and the pending file is
        // committed as a block with the same index.
        if (pendingEventCount() >= eventsPerBlock) flushPending()
    }

    @Synchronized
    fun flushPending() {
        val pending = pendingFile().takeIf(File::isFile) ?: return
        val events = pending.readLines(Charsets.UTF_8).filter(String::isNotBlank)
        if (events.isEmpty()) return

        val encoded = codec.encode(events)
        val blockFile = blocksDirectory().resolve(nextBlockName())
        val checksumFile = checksumFile(blockFile)
        // A crash after this move but before the checksum leaves a block with no checksum, which
        // recover deletes while keeping the pending file.
        writeAtomically(blockFile, encoded.compressedBytes)
        writeAtomically(checksumFile, (encoded.sha256 + "\n").toByteArray(Charsets.US_ASCII))
        // Once the pending file is gone, the next index is the highest block plus one; after
        // block-000003 the next pending file is pending-000004.
        check(pendingFile().delete()) { "Cannot remove committed diagnostic pending file" }
    }

    /**
     * This reads the whole pending file on each call, and append calls it after every write.
     */
    fun pendingEventCount(): Int =
        pendingFile().takeIf(File::isFile)?.useLines { lines -> lines.count { it.isNotBlank() } } ?: 0

    fun completedBlockCount(): Int = blockFiles().size

    fun blockFiles(): List<File> =
        blocksDirectory()
            .listFiles { file -> file.isFile && BLOCK_PATTERN.matches(file.name) }
            .orEmpty()
            .sortedBy(File::getName)

    fun pendingFile(): File =
        sessionDirectory.resolve("pending-%06d.jsonl".format(nextPendingIndex()))

    fun checksumFile(blockFile: File): File =
        blockFile.resolveSibling(blockFile.name + CHECKSUM_SUFFIX)

    private fun blocksDirectory(): File =
        sessionDirectory.resolve(BLOCKS_DIRECTORY_NAME)

    /**
     * The block takes the pending file's index, which lets recover pair each pending file with its
     * block.
     */
    private fun nextBlockName(): String =
        "block-%06d.jsonl.gz".format(nextPendingIndex())

    // The pending generation keeps its index; otherwise continue after the highest committed block.
    private fun nextPendingIndex(): Int =
        pendingFiles().singleOrNull()
            ?.let(::pendingIndex)
            ?: ((blockFiles().maxOfOrNull(::blockIndex) ?: 0) + 1)

    // Restores a consistent state after an interrupted flush and verifies every committed block.
    private fun recover() {
        removeTemporaryFiles(sessionDirectory)
        removeTemporaryFiles(blocksDirectory())
        for (pending in pendingFiles()) {
            val index = pendingIndex(pending)
            val block = blocksDirectory().resolve(
                "block-%06d.jsonl.gz".format(index),
            )
            val checksum = checksumFile(block)
            // Both files exist, so the commit finished except for deleting the pending file; the
            // block is verified before the pending copy is dropped.
            if (block.isFile && checksum.isFile) {
                verifyCommittedBlock(block, checksum)
                check(pending.delete()) { "Cannot remove already committed diagnostic pending file" }
            } else if (block.isFile) {
                check(block.delete()) { "Cannot remove incomplete diagnostic block" }
            } else if (checksum.isFile) {
                check(checksum.delete()) { "Cannot remove orphan diagnostic checksum" }
            }
        }
        // Recovery removes only stale block and checksum files, so two pending generations make
        // construction fail.
        check(pendingFiles().size <= 1) { "Multiple diagnostic pending generations found" }
        for (block in blockFiles()) {
            val checksumFile = checksumFile(block)
            check(checksumFile.isFile) { "Committed diagnostic block has no checksum" }
            verifyCommittedBlock(block, checksumFile)
        }
    }

    private fun verifyCommittedBlock(block: File, checksum: File) {
        val bytes = block.readBytes()
        check(codec.verify(bytes, checksum.readText(Charsets.US_ASCII).trim())) {
            "Diagnostic block checksum mismatch"
        }
        // Decoding checks that the gzip stream reads through to its end; the lines are discarded,
        // and a corrupt stream throws.
        codec.decode(bytes)
    }

    private fun pendingFiles(): List<File> =
        sessionDirectory
            .listFiles { file -> file.isFile && PENDING_PATTERN.matches(file.name) }
            .orEmpty()
            .sortedBy(File::getName)

    /**
     * The file names came from a listing filtered by the same pattern, so the match is present.
     */
    private fun pendingIndex(file: File): Int =
        requireNotNull(PENDING_PATTERN.matchEntire(file.name)).groupValues[1].toInt()

    private fun blockIndex(file: File): Int =
        requireNotNull(BLOCK_PATTERN.matchEntire(file.name)).groupValues[1].toInt()

    private fun removeTemporaryFiles(directory: File) {
        directory
            .listFiles { file -> file.isFile && file.name.endsWith(TEMPORARY_SUFFIX) }
            .orEmpty()
            .forEach { check(it.delete()) { "Cannot remove temporary diagnostic file" } }
    }

    private fun writeAtomically(destination: File, bytes: ByteArray) {
        // The .tmp suffix lets recover delete temporary files left behind by a crash.
        val temporary = destination.resolveSibling(destination.name + TEMPORARY_SUFFIX)
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        // With ATOMIC_MOVE the destination appears either whole or not at all, and the move throws
        // if the file system cannot do it atomically.
        Files.move(
            temporary.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private companion object {
        const val BLOCKS_DIRECTORY_NAME = "blocks"
        const val CHECKSUM_SUFFIX = ".sha256"
        const val TEMPORARY_SUFFIX = ".tmp"
        val PENDING_PATTERN = Regex("""pending-(\d{6})\.jsonl""")
        val BLOCK_PATTERN = Regex("""block-(\d{6})\.jsonl\.gz""")
    }
}
