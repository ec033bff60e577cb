/*
 * Implements the account sync API over HTTP through HttpAuthApi, covering the fleet profile, fleet
 * observation pages, sync state and snapshot, writer claims, snapshot upload and start. When built
 * with a Context, requests go through an AccountSyncPolicy keyed by the trimmed base URL and
 * token; without one, they go straight to HTTP. Fleet calls give empty results when fleet is
 * disabled or the account has no bound fleet. Upload bodies are size-checked, and put and claim
 * strip local-only fields before sending.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.HttpAuthApi

class HttpAccountSyncApi(
    private val base: String,
    loopback: Boolean,
    private val fleetEnabled: Boolean = true,
    context: Context? = null
) : AccountSyncApi {
    private val http = HttpAuthApi(base, loopback)
    /**
     * Without a context there is no policy, and every request bypasses it.
     */
    private val policy = context?.let { AccountSyncPolicy.forContext(it) }

    override fun feedScope(scope: String): String =
        AccountSyncPolicy.key(base.trimEnd('/'), "content-v1", scope)

    private fun call(
        path: String,
        body: JSONObject? = null,
        token: String,
        method: String = if (body == null) "GET" else "POST",
        limit: Int = 8_192
    ) = policy?.request(AccountSyncPolicy.key(base.trimEnd('/'), token)) {
        http.call(path, body, token, method, limit)
    } ?: http.call(path, body, token, method, limit)

    override fun pushDevice(token: String, request: JSONObject) {
        call("/fleet/v1/push-device", request, token)
    }

    override fun parkProfile(token: String): JSONObject? = if (fleetEnabled) {
        // Profile responses may be up to 1 MiB (1 shl 20).
        call("/fleet/v1/profile", null, token, limit = 1 shl 20)
    } else null

    override fun fleet(token: String): JSONObject? {
        if (!fleetEnabled) return null
        return try {
            call("/fleet/v1/observations", null, token, limit = 1 shl 21)
        } catch (error: AuthFailure) {
            // fleet_not_bound is reported as null meaning no fleet, while any other auth failure
            // propagates.
            if (error.code == "fleet_not_bound") null else throw error
        }
    }

    override fun fleetPage(token: String, after: Long, sequence: Long?): JSONObject? =
        fleetPageResult(token, after, sequence, null).value

    override fun fleetPageResult(
        token: String,
        after: Long,
        sequence: Long?,
        tag: String?
    ): FleetPageResult {
        // A conditional tag is allowed only for the first page, with after 0 and no sequence.
        require(tag == null || after == 0L && sequence == null)
        if (!fleetEnabled) return FleetPageResult(null)
        // Later pages need a sequence cursor; for example, after=5 and sequence=3 build the path
        // observations?after=5&sequence=3.
        require(after >= 0 && (after == 0L || sequence != null))
        val cursor = sequence?.let { "&sequence=$it" }.orEmpty()
        val path = "/fleet/v1/observations?after=$after$cursor"
        return try {
            val response = policy?.request(AccountSyncPolicy.key(base.trimEnd('/'), token)) {
                http.response(path, null, token, "GET", 1 shl 21, tag, true)
            } ?: http.response(path, null, token, "GET", 1 shl 21, tag, true)
            FleetPageResult(response.value, response.etag, response.unchanged)
        } catch (error: AuthFailure) {
            if (error.code == "fleet_not_bound") FleetPageResult(null)
            else if (error.code == "not_found" && after == 0L)
                FleetPageResult(fleet(token))
            else throw error
        }
    }

    override fun state(token: String): JSONObject =
        call("/sync/v1/state", null, token)

    override fun snapshot(token: String): JSONObject =
        call("/sync/v1/snapshot", null, token, limit = (1 shl 24) + (1 shl 13))

    override fun claim(token: String, request: JSONObject): JSONObject {
        // Parsing the serialized text yields a separate object, so removing the download, claimed
        // and accounting fields leaves the caller's request intact.
        val body = JSONObject(request.toString())
            .apply {
                remove("download")
                remove("claimed")
                remove("accounting")
            }
        return call("/sync/v1/writers", body, token)
    }

    override fun put(token: String, request: JSONObject): JSONObject {
        val body = JSONObject(request.toString()).apply { remove("local_revision") }
        val state = body.getString("payload")
        // The payload is capped at 8 MiB (1 shl 23) of UTF-8 bytes, and the whole body at 16 MiB
        // plus 8 KiB.
        require(state.toByteArray().size <= 1 shl 23)
        val text = body.toString()
        require(text.toByteArray().size <= (1 shl 24) + (1 shl 13))
        return call(
            "/sync/v1/snapshot",
            body,
            token,
            "PUT",
            (1 shl 24) + (1 shl 13)
        )
    }

    override fun start(token: String, request: JSONObject): JSONObject {
        // Unlike put, start sends the request unchanged but applies the same payload and body size
        // caps.
        require(request.getString("payload").toByteArray().size <= 1 shl 23)
        require(request.toString().toByteArray().size <= (1 shl 24) + (1 shl 13))
        return call("/sync/v1/start", request, token, limit = (1 shl 24) + (1 shl 13))
    }
}
