/*
 * Stands in for the account sync of the app's backend (/sync/v1/state, snapshot, writers, start on sync.example and the other
 * backend names, called by product/HttpAccountSyncApi.kt): per user a revision, a generation and
 * the writer, the installation its session was signed in on (the session token when the app sent
 * none), so a new session of the same install still writes; the digest is the SHA-256 of the stored
 * payload and shift_count the length of its shifts; answers the conflict errors the client handles
 * (revision_conflict, writer_revoked, request_conflict, version_unsupported, accounting_pending,
 * binding_conflict). A driver whose park requires explicit accounting
 * (stubs/data/park.json, "accounting": "pending") starts with a pending accounting policy.
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class SyncStandIn(private val signIn: SignInStandIn, private val park: ParkStandIn) {
    private class Account(var accounting: JSONObject?) {
        var revision = 0L
        var generation = 0L
        var writer: String? = null
        var payload: String? = null
        var savedAt = 0L
        var snapshotVersion: Int? = null
        /** request_id -> (request body, answer): a replay gets the same answer, another body a conflict. */
        val requests = HashMap<String, Pair<String, JSONObject>>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()

    fun handle(call: Call) {
        val session = signIn.session(call) ?: return
        val account = accounts.computeIfAbsent(session.userId) { Account(park.accounting(session.phone)) }
        val writer = session.installation ?: session.token
        synchronized(account) {
            when ("${call.method} ${call.path}") {
                "GET /sync/v1/state" -> call.reply(state(account, writer))
                "GET /sync/v1/snapshot" ->
                    if (account.payload == null) call.fail(404, "not_found")
                    else call.reply(snapshot(account, writer))
                "POST /sync/v1/writers" -> once(call, account) { claim(call.json, account, writer) }
                "PUT /sync/v1/snapshot" -> once(call, account) { put(call.json, account, writer) }
                "POST /sync/v1/start" -> once(call, account) { start(call.json, account, writer) }
                else -> call.fail(404, "not_found")
            }
        }
    }

    private class Conflict(val code: String) : Exception(code)

    private fun once(call: Call, account: Account, work: () -> JSONObject) {
        val id = call.json.getString("request_id")
        val body = call.json.toString()
        account.requests[id]?.let { (sent, answer) ->
            return if (sent == body) call.reply(answer) else call.fail(409, "request_conflict")
        }
        val answer = try { work() } catch (c: Conflict) { return call.fail(409, c.code) }
        account.requests[id] = body to answer
        call.reply(answer)
    }

    private fun state(account: Account, token: String) = JSONObject().put("schema_version", 1)
        .put("exists", account.payload != null).put("revision", account.revision).put("generation", account.generation)
        .put("can_write", account.writer == token || account.generation == 0L).put("saved_at", account.savedAt)
        .put("max_snapshot_version", MAX_SNAPSHOT_VERSION).apply {
            account.payload?.let { put("digest", sha256(it.toByteArray())).put("shift_count", JSONObject(it).optJSONArray("shifts")?.length() ?: 0) }
            account.snapshotVersion?.let { put("snapshot_version", it) }
            account.accounting?.let { put("accounting", it) }
        }

    private fun snapshot(account: Account, token: String) = state(account, token).put("payload", account.payload)

    private fun claim(request: JSONObject, account: Account, token: String): JSONObject {
        if (request.getLong("expected_revision") != account.revision || request.getLong("expected_generation") != account.generation)
            throw Conflict("revision_conflict")
        val version = request.optInt("snapshot_version", 7)
        if (version > MAX_SNAPSHOT_VERSION) throw Conflict("version_unsupported")
        account.generation++
        account.writer = token
        account.snapshotVersion = version
        return JSONObject().put("generation", account.generation).put("revision", account.revision)
    }

    private fun put(request: JSONObject, account: Account, token: String): JSONObject {
        require(request.getInt("schema_version") == 1)
        if (account.accounting?.getString("status") == "pending") throw Conflict("accounting_pending")
        if (account.writer != token || request.getLong("generation") != account.generation) throw Conflict("writer_revoked")
        if (request.getLong("base_revision") != account.revision) throw Conflict("revision_conflict")
        return save(account, request.getString("payload"))
    }

    /** Explicit accounting: the park's pending policy becomes active from the snapshot's start. */
    private fun start(request: JSONObject, account: Account, token: String): JSONObject {
        require(request.getInt("schema_version") == 1)
        val policy = account.accounting
        if (policy == null || policy.getString("status") != "pending") throw Conflict("binding_conflict")
        if (request.getLong("expected_revision") != account.revision || request.getLong("expected_generation") != account.generation)
            throw Conflict("revision_conflict")
        val payload = request.getString("payload")
        val started = JSONObject(payload).getJSONObject("dayBook").getJSONObject("origin").getLong("activatedAt")
        account.accounting = JSONObject(policy.toString()).put("status", "active").put("started_at", started)
            .put("revision", policy.getLong("revision") + 1)
        account.generation++
        account.writer = token
        account.snapshotVersion = MAX_SNAPSHOT_VERSION
        return save(account, payload).put("schema_version", 1).put("can_write", true)
            .put("accounting", account.accounting).put("payload", payload)
    }

    private fun save(account: Account, payload: String): JSONObject {
        account.revision++
        account.payload = payload
        account.savedAt = nowSeconds()
        return JSONObject().put("generation", account.generation).put("revision", account.revision)
            .put("digest", sha256(payload.toByteArray())).put("saved_at", account.savedAt)
    }

    private companion object {
        /** The newest snapshot version the client writes (explicit accounting). */
        const val MAX_SNAPSHOT_VERSION = 11
    }
}
