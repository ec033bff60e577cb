/*
 * Drives HttpAccountSyncApi against the StandInServers rule. It covers the claim, put and snapshot
 * calls for an account snapshot, the error codes the server returns for stale or repeated
 * requests, and the ETag handling of the fleet feed. Each test signs in a different phone number.
 */
package ru.dalvitra.driverassistant.product

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.auth.AuthFailure
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HttpAccountSyncApiTest {
    @get:Rule val servers = StandInServers()

    private val api = HttpAccountSyncApi("https://sync.example", false)

    /**
     * Signs in through the shared helper with the application context and returns the session.
     */
    private fun signIn(phone: String) = signIn(ApplicationProvider.getApplicationContext(), phone)

    @Test
    fun claimsUploadsAndDownloadsTheSnapshot() {
        val token = signIn("79990000011").token
        val state = api.state(token)
        // The claim expects exactly the revision and generation that the server has just reported.
        val claim = JSONObject().put("request_id", UUID.randomUUID().toString()).put("expected_revision", state.getLong("revision"))
            .put("expected_generation", state.getLong("generation")).put("download", false)
        val generation = api.claim(token, claim).getLong("generation")
        // snapshotPut takes the base revision, the writer generation from the claim and the
        // payload; the reply's digest must equal the local digest of the same text.
        val saved = api.put(token, snapshotPut(0, generation, "{\"shifts\":[]}"))
        assertEquals(AccountSnapshot.digest("{\"shifts\":[]}"), saved.getString("digest"))
        // A client built for another host reads back the same account, now at revision 1 and still
        // writable.
        val snapshot = HttpAccountSyncApi("https://cloud-api.fleet-sync.example", false).snapshot(token)
        assertEquals("{\"shifts\":[]}", snapshot.getString("payload"))
        assertEquals(1L, snapshot.getLong("revision"))
        assertTrue(snapshot.getBoolean("can_write"))
    }

    @Test
    fun conflictsReachTheClientAsTheirCodes() {
        val first = signIn("79990000012").token
        val claim = JSONObject().put("request_id", UUID.randomUUID().toString()).put("expected_revision", 0).put("expected_generation", 0)
        api.claim(first, claim)
        // claim.put edits the same object, so the repeat keeps its request_id and differs only in
        // expected_revision, which is refused.
        assertEquals("request_conflict", assertThrows(AuthFailure::class.java) { api.claim(first, claim.put("expected_revision", 1)) }.code)
        api.put(first, snapshotPut(0, 1, "{}"))
        // A second put at base revision 0 fails because the first put already moved the account to
        // revision 1.
        assertEquals("revision_conflict", assertThrows(AuthFailure::class.java) { api.put(first, snapshotPut(0, 1, "{\"a\":1}")) }.code)
        // A new claim raises the generation, so a put that still carries generation 1 comes from a
        // revoked writer.
        api.claim(first, JSONObject().put("request_id", UUID.randomUUID().toString()).put("expected_revision", 1).put("expected_generation", 1))
        assertEquals("writer_revoked", assertThrows(AuthFailure::class.java) { api.put(first, snapshotPut(1, 1, "{\"a\":2}")) }.code)
    }

    @Test
    fun fleetFeedIsConditionalAndAbsentForStandaloneDrivers() {
        val driver = signIn("79990000001").token
        val fleet = HttpAccountSyncApi("https://cloud-api.fleet.example", false)
        // The first page from offset 0 holds three records and comes with an ETag.
        val first = fleet.fleetPageResult(driver, 0, null, null)
        assertEquals(3, first.value!!.getJSONArray("records").length())
        // Sending that ETag back reports the page as unchanged.
        assertTrue(fleet.fleetPageResult(driver, 0, null, first.etag).unchanged)
        // A driver with no fleet link gets no value at all.
        assertNull(fleet.fleetPageResult(signIn("79990000013").token, 0, null, null).value)
    }
}
