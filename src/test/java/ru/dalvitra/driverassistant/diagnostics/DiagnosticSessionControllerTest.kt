/*
 * Checks that a recorded diagnostic session is stored as gzip-compressed JSON-lines blocks that
 * the upload queue lists, and that a block with altered bytes is dropped. recordSession drives a
 * DiagnosticSessionController through start, appendEvent and stop. Both tests then read the same
 * "diagnostics" directory through DiagnosticBlockQueue, and the second also opens the session's
 * folder directly with GzipBlockFileStore.
 */
package ru.dalvitra.driverassistant.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.remote.DiagnosticBlockQueue
import ru.dalvitra.driverassistant.remote.RemoteDiagnosticsPreferences

@RunWith(RobolectricTestRunner::class)
class DiagnosticSessionControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val root = File(context.filesDir, "diagnostics")
    private val queue = DiagnosticBlockQueue(root, RemoteDiagnosticsPreferences(context))

    private fun recordSession(vararg events: String): String {
        val controller = DiagnosticSessionController(context)
        assertEquals(SessionAdmission.Allowed, controller.start(1_000L))
        // A second start while the first session runs is refused with AlreadyActive, so the id
        // read next belongs to the session started at 1_000.
        assertEquals(SessionAdmission.Blocked(SessionStartBlockReason.AlreadyActive), controller.start(2_000L))
        val id = controller.activeSession()!!.id
        events.forEach { assertEquals(true, controller.appendEvent(it)) }
        controller.stop()
        // A fresh controller over the same context must see no active session, so the stop has to
        // be visible beyond the instance that made it.
        assertFalse(DiagnosticSessionController(context).isActive())
        return id
    }

    @Test
    fun writesASessionAsGzipBlocksThatTheUploadQueueReads() {
        val id = recordSession("""{"n":1}""", """{"n":2}""")
        val block = queue.pending(10).single()
        assertEquals(id, block.sessionId)
        // Both events land in the first block, whose number is zero-padded to six digits.
        assertEquals("block-000001.jsonl.gz", block.blockName)
        assertEquals(listOf("""{"n":1}""", """{"n":2}"""), GZIPInputStream(block.file.inputStream()).bufferedReader().readLines())
        queue.markUploaded(block)
        assertEquals(emptyList<Any>(), queue.pending(10))
    }

    @Test
    fun aBrokenBlockIsNeitherUploadedNorReopened() {
        val id = recordSession("""{"n":1}""")
        val block = queue.pending(10).single().file
        // Raising the final byte by one alters the gzip trailer, so the block no longer matches
        // its contents.
        block.writeBytes(block.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        // The queue lists nothing, so the altered block is never offered for upload.
        assertEquals(emptyList<Any>(), queue.pending(10))
        // Opening the session's block store over the altered block throws IllegalStateException
        // instead of reopening the block.
        assertThrows(IllegalStateException::class.java) {
            GzipBlockFileStore(root.resolve(id), GzipEventBlockCodec(), 10)
        }
    }
}
