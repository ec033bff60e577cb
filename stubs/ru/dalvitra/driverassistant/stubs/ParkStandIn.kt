/*
 * Stands in for the park's systems behind the app's backend: the fleet API (/fleet/v1/profile,
 * /fleet/v1/observations with ETag, /fleet/v1/push-device; product/HttpAccountSyncApi.kt) and the
 * park applications (/park/v1/application-config, /park/v1/applications;
 * product/ParkApplicationScreen.kt). Serves the park data of stubs/data/park.json (read on every
 * request, drivers keyed by phone) and keeps what the app sends (push devices, applications).
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ParkStandIn(private val signIn: SignInStandIn) {
    /** user_id -> the last {token, generation} the app registered for pushes. */
    val pushDevices = ConcurrentHashMap<String, JSONObject>()
    /** submission_id -> the application the app sent (with the lead_id it got). */
    val applications = ConcurrentHashMap<String, JSONObject>()

    /** phone -> the status event the park last recorded for the driver (statusEvent). */
    private val events = ConcurrentHashMap<String, JSONObject>()

    /**
     * The park records a change of the driver's status seen in [samples] (status, changed_at,
     * observed_at in epoch seconds, oldest first): the profile then shows the last status and
     * carries the event, whose id the park pushes ({type: fleet_status, version: 1, event_id}).
     */
    fun statusEvent(phone: String, samples: List<Triple<String, Long, Long>>): String {
        val id = UUID.randomUUID().toString()
        events[phone] = JSONObject().put("id", id).put("created_at", samples.last().third).put("samples", JSONArray(
            samples.map { (status, changed, observed) -> JSONObject().put("status", status).put("changed_at", changed).put("observed_at", observed) },
        ))
        return id
    }

    private fun data() = JSONObject(File(StandIns.data, "park.json").readText())
    private fun driver(phone: String) = data().getJSONObject("drivers").optJSONObject(phone)

    /** The accounting policy a driver's park sets ("pending" with its binding), or null (legacy). */
    fun accounting(phone: String): JSONObject? = driver(phone)?.takeIf { it.optString("accounting") == "pending" }
        ?.let { JSONObject().put("status", "pending").put("started_at", JSONObject.NULL).put("revision", 1).put("binding_id", it.getString("binding_id")) }

    fun handle(call: Call) {
        val session = signIn.session(call) ?: return
        val driver = driver(session.phone)
        when ("${call.method} ${call.path}") {
            "GET /fleet/v1/profile" -> call.reply(profile(session, driver))
            "GET /fleet/v1/observations" ->
                if (driver == null) call.fail(409, "fleet_not_bound") else observations(call, session, driver)
            "POST /fleet/v1/push-device" -> {
                val token = call.json.get("token")
                require(token == JSONObject.NULL || token is String)
                pushDevices[session.userId] = JSONObject().put("token", token).put("generation", call.json.getLong("generation"))
                StandIns.log("push device of ${session.userId}: ${pushDevices[session.userId]}")
                call.reply(JSONObject())
            }
            "GET /park/v1/application-config" -> call.reply(
                JSONObject().put("consent_version", data().getString("consent_version"))
                    .put("documents_url", "https://park.example/documents.html"),
            )
            "POST /park/v1/applications" -> apply(call)
            else -> call.fail(404, "not_found")
        }
    }

    private fun profile(session: SignInStandIn.Session, driver: JSONObject?) = JSONObject().put("schema_version", 1)
        .put("user_id", session.userId).put("observed_at", nowSeconds()).apply {
            if (driver == null) put("membership", "standalone").put("binding_id", JSONObject.NULL).put("profile", JSONObject.NULL)
            else put("membership", "connected").put("binding_id", driver.getString("binding_id")).put("profile", driver.getJSONObject("profile"))
            events[session.phone]?.let { event ->
                val last = event.getJSONArray("samples").let { it.getJSONObject(it.length() - 1) }
                getJSONObject("profile").put("status", last.getString("status"))
                    .put("status_updated_at", Instant.ofEpochSecond(last.getLong("changed_at")).atOffset(ZoneOffset.ofHours(3)).toString())
                put("status_event", event)
            }
        }

    /** Feed pages of the driver's records by revision; the first page carries an ETag of its content. */
    private fun observations(call: Call, session: SignInStandIn.Session, driver: JSONObject) {
        val records = driver.getJSONArray("records").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .sortedBy { it.getLong("revision") }
        val sequence = records.lastOrNull()?.getLong("revision") ?: 0L
        val page = JSONObject().put("schema_version", 1).put("user_id", session.userId)
            .put("binding_id", driver.getString("binding_id")).put("sequence", sequence)
        val after = call.query["after"]?.toLong()
        if (after == null) return call.reply(page.put("records", JSONArray(records)))
        if (call.query["sequence"]?.toLong()?.let { it != sequence } == true) return call.fail(409, "request_conflict")
        val rest = records.filter { it.getLong("revision") > after }
        val taken = rest.take(PAGE)
        page.put("records", JSONArray(taken)).put("page_after", after)
            .put("next_after", if (rest.size > PAGE) taken.last().getLong("revision") else JSONObject.NULL)
        val tag = "\"fleet-${sha256(page.toString().toByteArray())}\""
        if (after == 0L && call.header("If-None-Match") == tag) return call.reply(304, ByteArray(0))
        call.reply(page, headers = if (after == 0L) mapOf("ETag" to tag) else emptyMap())
    }

    private fun apply(call: Call) {
        val request = call.json
        val id = UUID.fromString(request.getString("submission_id")).toString()
        applications[id]?.let { return call.reply(JSONObject().put("saved", true).put("lead_id", it.getString("lead_id"))) }
        require(request.getString("name").length in 1..100 && request.get("telegram") is String && request.get("consent") == true)
        if (request.getString("consent_version") != data().getString("consent_version")) return call.fail(409, "consent_outdated")
        val lead = UUID.randomUUID().toString()
        applications[id] = JSONObject(request.toString()).put("lead_id", lead)
        StandIns.log("park application $lead: ${applications[id]}")
        call.reply(JSONObject().put("saved", true).put("lead_id", lead))
    }

    private companion object {
        const val PAGE = 50
    }
}
