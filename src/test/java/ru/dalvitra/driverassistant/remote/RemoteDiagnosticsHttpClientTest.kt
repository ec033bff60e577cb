/*
 * Runs the diagnostics client against the local servers through enrolment, block upload and update
 * download. The client reads its token through the lambda, so setting token after the first
 * enrolment authenticates the later calls.
 */
package ru.dalvitra.driverassistant.remote

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.BuildConfig
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.stubs.StandIns
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class RemoteDiagnosticsHttpClientTest {
    @get:Rule val servers = StandInServers()
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun enrolsByPairingCodeUploadsBlocksAndDownloadsTheTestUpdate() {
        var token: String? = null
        val client = RemoteDiagnosticsHttpClient(BuildConfig.REMOTE_DIAGNOSTICS_URL) { token }
        val code = StandIns.diagnostics.pairingCode
        token = client.enroll("install-1", code)!!.token
        // Each pairing code works once, since the server issues a new one after a use, so a second
        // enrolment with it returns null.
        assertTrue(client.enroll("install-2", code) == null)
        val block = folder.newFile("block-000001.jsonl.gz").apply { writeBytes(byteArrayOf(31, -117, 8, 0)) }
        // The checksum is the block's SHA-256 as 64 lowercase hex characters; a wrong one, as in
        // the next upload, makes upload return false.
        val sum = MessageDigest.getInstance("SHA-256").digest(block.readBytes()).joinToString("") { "%02x".format(it) }
        assertTrue(client.upload(RemoteDiagnosticBlock("session-1", block.name, sum, block)))
        assertFalse(client.upload(RemoteDiagnosticBlock("session-1", block.name, "0".repeat(64), block)))
        val apk = File(folder.root, "update.apk")
        assertTrue(client.downloadUpdate(client.fetchUpdateManifest()!!, apk))
        // The downloaded file must match, byte for byte, the only file in stubs/data/release.
        assertArrayEquals(File("stubs/data/release").listFiles()!!.single().readBytes(), apk.readBytes())
    }
}
