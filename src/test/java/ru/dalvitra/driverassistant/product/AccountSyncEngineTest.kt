package ru.dalvitra.driverassistant.product

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.auth.AuthSession
import java.util.UUID

/** Sync rounds of AccountSyncEngine against the sync stand-in; each device is its own database. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncEngineTest {
    @get:Rule val servers = StandInServers()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val api = HttpAccountSyncApi("https://sync.example", false, fleetEnabled = false)
    private val start = 1_714_543_200_000L

    private fun device(name: String) = ProductDatabase(context, name)

    private fun sync(name: String, session: AuthSession) =
        AccountSyncEngine(device(name), api, currentSession = { session }).run(consent = true)

    /** A device with the driver's settings and one shift, synced once: the writer at revision 1. */
    private fun writer(phone: String): AuthSession = signIn(context, phone).also {
        device("first.db").apply { saveConfig(testConfig); saveShift(Shift("s1", start, start + 3_600_000, 1000, 1050, testConfig)) }
        assertEquals("saved", sync("first.db", it).screen)
    }

    @Test
    fun uploadsThenAnotherDeviceDownloads() {
        val session = writer("79990000071")
        val saved = api.snapshot(session.token)
        assertEquals(1L, saved.getLong("revision"))
        assertEquals(listOf("s1"), AccountSnapshot.decode(saved.getString("payload")).shifts.map { it.id })

        // The driver's second device (the same account) downloads it.
        assertEquals("saved", sync("second.db", session).screen)
        assertEquals(device("first.db").load().shifts, device("second.db").load().shifts)
    }

    @Test
    fun aWriterReplacedByAnotherDeviceEndsInConflict() {
        val session = writer("79990000072")
        // Another device of the driver claims the writer role: the server's generation moves on.
        assertEquals("saved", sync("second.db", session).screen)
        device("first.db").saveShift(Shift("s2", start + 7_200_000, null, 1050, null, testConfig))
        assertEquals("conflict", sync("first.db", session).screen)
        assertTrue(AccountSyncStore(device("first.db")).locked())
    }

    @Test
    fun anUploadOnAStaleRevisionEndsInConflict() {
        val session = writer("79990000073")
        // The server copy moved on (revision 2) without this device seeing it.
        api.put(session.token, snapshotPut(1, 1, AccountSnapshot.encode(device("first.db").load())))
        device("first.db").saveShift(Shift("s2", start + 7_200_000, null, 1050, null, testConfig))
        assertEquals("conflict", sync("first.db", session).screen)
        assertTrue(AccountSyncStore(device("first.db")).locked())
        assertEquals(2L, api.state(session.token).getLong("revision"))
    }

    @Test
    fun aMalformedSnapshotIsNotTaken() {
        val session = signIn(context, "79990000074")
        // Another client stored a record that is no snapshot.
        api.claim(session.token, JSONObject().put("request_id", UUID.randomUUID().toString()).put("expected_revision", 0).put("expected_generation", 0))
        api.put(session.token, snapshotPut(0, 1, "{\"version\":1}"))
        assertEquals("loaderror", sync("third.db", session).screen)
        assertNull(device("third.db").load().config)
        assertNull(AccountSyncStore(device("third.db")).state().owner)
    }

    @Test
    fun aNewPhoneIsToldHowManyShiftsTheAccountHolds() {
        val session = writer("79990000075")
        // The take-over screen of a phone with no history shows this count ("В аккаунте — 1 смен").
        val status = AccountSyncEngine(device("new.db"), api, currentSession = { session }).run()
        assertEquals("phone" to 1, status.screen to status.shifts)
    }
}
