/*
 * Stands in for the remote diagnostics server at BuildConfig.REMOTE_DIAGNOSTICS_URL
 * (https://diagnostics.example; remote/RemoteDiagnosticsHttpClient.kt): enrolment by a one-time
 * pairing code that it writes to the stand-ins' log (a new code after each use), the upload
 * config, heartbeats, diagnostic block uploads kept on disk under target/stubs/diagnostics
 * (checked against X-Content-SHA256), and the test update (the release of UpdatesStandIn).
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RemoteDiagnosticsStandIn(private val updates: UpdatesStandIn) {
    private val random = SecureRandom()
    /** token -> device id */
    private val devices = ConcurrentHashMap<String, String>()
    /** device id -> its last heartbeat */
    val heartbeats = ConcurrentHashMap<String, JSONObject>()

    /** The pairing code the next enrolment must carry (the tester reads it from the log). */
    @Volatile
    var pairingCode: String = ""
        private set

    fun issueCode() {
        pairingCode = hex(10)
        StandIns.log("diagnostics pairing code: $pairingCode")
    }

    fun handle(call: Call) {
        if (call.method == "POST" && call.path == "/v1/devices/enroll") return enroll(call)
        val device = call.bearer?.let { devices[it] } ?: return call.fail(401, "unauthorized")
        val block = Regex("/v1/diagnostic-blocks/([A-Za-z0-9_-]{1,100})/(block-[0-9]{6}\\.jsonl\\.gz)").matchEntire(call.path)
        when {
            call.method == "GET" && call.path == "/v1/config" -> call.reply(
                JSONObject().put("schemaVersion", 1).put("uploadEnabled", true).put("maxBlocksPerRun", 10).put("uploadIntervalSeconds", 30),
            )
            call.method == "POST" && call.path == "/v1/heartbeat" -> {
                require(call.json.getInt("schemaVersion") == 1)
                heartbeats[device] = call.json
                StandIns.log("heartbeat of $device: ${call.json}")
                call.reply(JSONObject())
            }
            call.method == "PUT" && block != null -> {
                if (sha256(call.bytes) != call.header("X-Content-SHA256")?.lowercase()) return call.fail(400, "checksum_mismatch")
                val file = File(StandIns.state, "diagnostics/$device/${block.groupValues[1]}/${block.groupValues[2]}")
                val again = file.isFile && file.readBytes().contentEquals(call.bytes)
                file.parentFile.mkdirs()
                file.writeBytes(call.bytes)
                call.reply(if (again) 204 else 201, ByteArray(0))
            }
            call.method == "GET" && call.path == "/v1/update" -> call.reply(updates.release().manifest())
            call.method == "GET" && call.path == "/v1/update/apk" ->
                call.reply(200, updates.release().bytes, "application/vnd.android.package-archive")
            else -> call.fail(404, "not_found")
        }
    }

    private fun enroll(call: Call) {
        val install = call.json.getString("installId")
        synchronized(this) {
            if (call.json.getString("pairingCode") != pairingCode) return call.fail(403, "invalid_code")
            issueCode()
        }
        val device = UUID.randomUUID().toString()
        val token = hex(32)
        devices[token] = device
        StandIns.log("diagnostics device $device enrolled (install $install)")
        call.reply(JSONObject().put("deviceId", device).put("token", token), 201)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
