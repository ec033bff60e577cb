package ru.dalvitra.driverassistant.product

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.auth.AuthSession
import java.net.InetSocketAddress
import java.security.MessageDigest

/** A sync round against a small /sync/v1 server on 127.0.0.1 that keeps one account. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncEngineTest {
    private val session = AuthSession("+79990000000", "11111111-1111-1111-1111-111111111111", "a".repeat(64), 4_000_000_000L)
    private var generation = 0L
    private var revision = 0L
    private var writer: String? = null
    private var payload: String? = null
    private var savedAt = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sync/v1/") { exchange -> synchronized(this@AccountSyncEngineTest) { answer(exchange) } }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotEmpty() }?.let(::JSONObject)
        val canWrite = generation == 0L || writer == token
        val (status, reply) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /sync/v1/state" -> 200 to JSONObject().put("schema_version", 1).put("exists", payload != null)
                .put("revision", revision).put("generation", generation).put("can_write", canWrite)
                .put("saved_at", savedAt).apply { payload?.let { put("digest", digest(it)) } }
            "GET /sync/v1/snapshot" -> 200 to JSONObject().put("revision", revision).put("payload", payload)
                .put("digest", payload?.let(::digest)).put("generation", generation).put("can_write", canWrite).put("saved_at", savedAt)
            "POST /sync/v1/writers" ->
                if (body!!.getLong("expected_revision") != revision || body.getLong("expected_generation") != generation)
                    409 to JSONObject().put("code", "revision_conflict")
                else {
                    generation += 1; writer = token
                    200 to JSONObject().put("generation", generation).put("revision", revision)
                }
            "PUT /sync/v1/snapshot" -> when {
                writer != token || body!!.getLong("generation") != generation -> 409 to JSONObject().put("code", "writer_revoked")
                body.getLong("base_revision") != revision -> 409 to JSONObject().put("code", "revision_conflict")
                else -> {
                    revision += 1; payload = body.getString("payload"); savedAt = 1_714_543_200L
                    200 to JSONObject().put("generation", generation).put("revision", revision)
                        .put("digest", digest(payload!!)).put("saved_at", savedAt)
                }
            }
            else -> 404 to JSONObject().put("code", "not_found")
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun engine(name: String, who: AuthSession = session) = AccountSyncEngine(
        ProductDatabase(ApplicationProvider.getApplicationContext(), name),
        HttpAccountSyncApi("http://127.0.0.1:${server.address.port}", true, fleetEnabled = false),
        currentSession = { who },
    )

    private fun config() = DriverConfig(
        odometer = 1000, rent = 200_000, insurance = 0, fuelPer100 = 800, fuelPrice = 6_000,
        electricityPer100 = 0, electricityPrice = 0, maintenancePrice = 0, maintenanceIntervalKm = 10_000,
        zone = "Europe/Moscow",
    )

    @Test
    fun uploadsThenAnotherDeviceDownloads() {
        val first = ProductDatabase(ApplicationProvider.getApplicationContext(), "first.db")
        first.saveConfig(config())
        first.saveShift(Shift("s1", 1_714_543_200_000L, 1_714_546_800_000L, 1000, 1050, config()))
        assertEquals("saved", engine("first.db").run(consent = true).screen)
        assertEquals(1L, revision)
        assertEquals(listOf("s1"), AccountSnapshot.decode(payload!!).shifts.map { it.id })

        assertEquals("saved", engine("second.db").run(consent = true).screen)
        val second = ProductDatabase(ApplicationProvider.getApplicationContext(), "second.db").load()
        assertEquals(first.load().shifts, second.shifts)
    }

    @Test
    fun aWriterRevokedByAnotherClaimEndsInConflict() {
        val first = ProductDatabase(ApplicationProvider.getApplicationContext(), "first.db")
        first.saveConfig(config())
        assertEquals("saved", engine("first.db").run(consent = true).screen)
        // Another device takes the writer role and saves a newer revision.
        writer = "b".repeat(64); generation += 1; revision += 1
        first.saveShift(Shift("s2", 1_714_543_200_000L, null, 1000, null, config()))
        assertEquals("conflict", engine("first.db").run(consent = true).screen)
    }

    @Test
    fun aMalformedSnapshotIsNotTaken() {
        payload = "{\"version\":1}"; revision = 1; generation = 1; writer = "b".repeat(64); savedAt = 1L
        val status = engine("third.db").run(consent = true)
        assertEquals(null, ProductDatabase(ApplicationProvider.getApplicationContext(), "third.db").load().config)
        assertEquals(true, status.screen in setOf("error", "loaderror"))
    }
}
