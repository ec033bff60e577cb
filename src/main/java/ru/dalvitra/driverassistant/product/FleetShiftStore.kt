/*
 * Keeps one JSON record of fleet-shift status in the single-row table fleet_shift_hint, tied to
 * the user, the account generation and a digest of the session token. read turns that record back
 * into a FleetShiftState, but only when all three still match and the account is readable. receive
 * takes a server payload inside an AccountSyncStore transaction, works out connectivity and
 * presence, passes them through FleetShiftLogic and writes the result. act checks a proposal, runs
 * the caller's mutation and then marks the proposal consumed. create must have made the table
 * before any read or write.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.time.OffsetDateTime
import kotlin.math.abs
import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.AuthSession

class FleetShiftStore(private val database: ProductDatabase) {
    /**
     * Hashing the token means any new session no longer matches the stored hint, so the hint is
     * ignored until it is written again.
     */
    private fun fingerprint(session: AuthSession) = AccountSnapshot.digest(session.token)

    /**
     * Readable only when the account is unlocked and has no pending claim, and either this user
     * owns it or it has no owner and is still at generation 0.
     */
    private fun canReadMembership(state: AccountSyncStore.State, session: AuthSession) =
        !state.locked && state.claim == null && (state.owner == session.userId || (state.owner == null && state.generation == 0L))

    // The stored hint is only trusted while it belongs to the same user, account generation and session.
    private fun envelope(session: AuthSession): JSONObject? {
        val accountState = AccountSyncStore(database).state()
        if (!canReadMembership(accountState, session)) return null
        // The table holds at most row id=1, so a missing row gives null and read returns an empty
        // FleetShiftState.
        val hint = database.readableDatabase.rawQuery("SELECT payload FROM fleet_shift_hint WHERE id=1", null)
            .use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null } ?: return null
        // If any of owner, generation or session digest differs, the hint is dropped rather than
        // partly reused.
        return hint.takeIf { it.getString("owner") == session.userId && it.getLong("generation") == accountState.generation && it.getString("session") == fingerprint(session) }
    }

    fun read(session: AuthSession): FleetShiftState {
        val hint = envelope(session) ?: return FleetShiftState()
        // An account with no owner keeps only connectivity. This matches the rule that write
        // enforces for such accounts.
        if (AccountSyncStore(database).state().owner == null) return FleetShiftState(connected = if (hint.isNull("connected")) null else hint.getBoolean("connected"))
        val presence = hint.optJSONObject("presence")?.let { FleetPresence(it.getString("status"), it.getLong("changed"), it.getLong("observed")) }
        val proposal = hint.optJSONObject("proposal")?.let { FleetShiftProposal(it.getString("id"), it.getString("kind"), if (it.isNull("shift")) null else it.getString("shift")) }
        return FleetShiftState(
            presence = presence,
            stable = if (hint.isNull("stable")) null else hint.getString("stable"),
            offlineSince = if (hint.isNull("offline_since")) null else hint.getLong("offline_since"),
            proposal = proposal,
            consumed = hint.getBoolean("consumed"),
            confirmedId = if (hint.isNull("confirmed_id")) null else hint.getString("confirmed_id"),
            connected = if (hint.isNull("connected")) null else hint.getBoolean("connected"),
            reminderAt = if (hint.isNull("reminder_at")) null else hint.getLong("reminder_at"),
            expiresAt = if (hint.isNull("expires_at")) null else hint.getLong("expires_at")
        )
    }

    private fun write(session: AuthSession, state: FleetShiftState) {
        val accountState = AccountSyncStore(database).state()
        require(canReadMembership(accountState, session))
        // With no owner, only a state equal to FleetShiftState(connected = x) may be stored. For
        // example connected=true alone passes, but adding a presence fails.
        require(accountState.owner != null || state == FleetShiftState(connected = state.connected))
        val payload = JSONObject().put("owner", session.userId).put("generation", accountState.generation).put("session", fingerprint(session))
            .put("connected", state.connected ?: JSONObject.NULL)
            .put("reminder_at", state.reminderAt ?: JSONObject.NULL)
            .put("expires_at", state.expiresAt ?: JSONObject.NULL)
            .put("confirmed_id", state.confirmedId ?: JSONObject.NULL)
            .put("stable", state.stable ?: JSONObject.NULL).put("offline_since", state.offlineSince ?: JSONObject.NULL)
            .put("consumed", state.consumed).put("presence", state.presence?.let { JSONObject().put("status", it.status).put("changed", it.changedAt).put("observed", it.observedAt) } ?: JSONObject.NULL)
            .put("proposal", state.proposal?.let { JSONObject().put("id", it.id).put("kind", it.kind).put("shift", it.shiftId ?: JSONObject.NULL) } ?: JSONObject.NULL)
        // CONFLICT_REPLACE overwrites the single row in place. An insert result of -1 fails the
        // check and aborts the surrounding transaction.
        check(database.writableDatabase.insertWithOnConflict("fleet_shift_hint", null, ContentValues().apply { put("id", 1); put("payload", payload.toString()) }, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    /**
     * live is checked first and again just before writing, so a caller can cancel mid-way.
     * expectedGeneration must equal the current account generation.
     */
    fun receive(json: JSONObject?, session: AuthSession, now: Long, expectedGeneration: Long, live: () -> Boolean = { true }) {
        AccountSyncStore(database).transaction {
            require(live())
            val observedGeneration = AccountSyncStore(database).state()
            require(canReadMembership(observedGeneration, session) && observedGeneration.generation == expectedGeneration)
            val before = read(session)
            val discreteConnectivity = runCatching {
                // now is in milliseconds and is divided by 1000 to give seconds for
                // decodeParkProfile.
                when (decodeParkProfile(requireNotNull(json), session.userId, now / 1000)) {
                    is ParkProfileUi.Connected -> true
                    ParkProfileUi.Standalone -> false
                    ParkProfileUi.Unknown -> null
                }
            }.getOrNull()
            // Unknown, a null json or any decoding exception all leave the previous connectivity
            // unchanged.
            val freshConnectivity = discreteConnectivity ?: before.connected
            if (observedGeneration.owner == null) {
                require(live())
                write(session, FleetShiftState(connected = freshConnectivity))
                return@transaction
            }
            val fresh = runCatching {
                // Presence is accepted only for schema_version 1, a matching user_id, membership
                // "connected" and profile work_status "working". Any other value makes fresh null.
                require(json != null && json.opt("schema_version") == 1 && json.opt("user_id") == session.userId && json.opt("membership") == "connected")
                val profile = json.getJSONObject("profile")
                require(profile.opt("work_status") == "working")
                val seconds = json.get("observed_at")
                // observed_at must be an integer number of seconds from 1 to just under
                // 9_007_199_254_741. It is then multiplied by 1000, e.g. 1700000000 gives
                // 1700000000000 ms.
                require((seconds is Int || seconds is Long) && (seconds as Number).toLong() in 1L..<9_007_199_254_741L)
                FleetPresence(profile.getString("status"), OffsetDateTime.parse(profile.getString("status_updated_at")).toInstant().toEpochMilli(), (seconds as Number).toLong() * 1_000)
            }.getOrNull()
            // The first shift with no endedAt is treated as the open one. If there is none,
            // activeShift is null.
            val open = database.load().shifts.firstOrNull { it.endedAt == null }
            val activeShift = open?.fleetOpen()
            val eventJson = json?.optJSONObject("status_event")
            // Without fresh presence, any proposal is cleared. Without a status_event, presence is
            // simply observed. With one, the event samples drive confirmation.
            val next = if (fresh == null) before.copy(proposal = null)
            else if (eventJson == null) FleetShiftLogic.observe(before, fresh, activeShift, now)
            else runCatching {
                // Only 2 or 3 samples are accepted. Any other count, or any bad field, falls
                // through to getOrElse and clears the proposal.
                val samples = eventJson.getJSONArray("samples"); require(samples.length() in 2..<4)
                val eventId = eventJson.getString("id"); val createdAt = eventJson.millis("created_at")
                val updates = (0 until samples.length()).map { index ->
                    val item = samples.getJSONObject(index)
                    FleetPresence(item.getString("status"), item.millis("changed_at", allowFraction = true), item.millis("observed_at"))
                }
                FleetShiftLogic.confirmed(before, eventId, createdAt, updates, fresh, activeShift, now)
            }.getOrElse { before.copy(proposal = null) }
            require(live())
            // Connectivity is applied after FleetShiftLogic, so the logic cannot override it.
            write(session, next.copy(connected = freshConnectivity))
        }
    }

    // Reads a positive epoch-seconds value (optionally fractional) and converts it to milliseconds.
    private fun JSONObject.millis(key: String, allowFraction: Boolean = false): Long {
        val value = get(key)
        // Double is allowed only with allowFraction. NaN and infinities fail both checks. The
        // value must lie in 1..9_007_199_254_740 seconds.
        require((value is Int || value is Long || allowFraction && value is Double) && abs((value as Number).toDouble()) <= Double.MAX_VALUE &&
            value.toDouble() in 1.0..9_007_199_254_740.0)
        // Going through the decimal string avoids binary rounding: 1700000000.25 becomes exactly
        // 1700000000250, and digits beyond milliseconds are truncated by toLong.
        return BigDecimal(value.toString()).multiply(BigDecimal(1000)).toLong()
    }

    fun pending(session: AuthSession, now: Long, includeEarly: Boolean = false): FleetShiftProposal? {
        val state = read(session)
        val open = database.load().shifts.firstOrNull { it.endedAt == null }
        // The open shift is picked the same way as in receive, so both pass the same activeShift
        // to FleetShiftLogic.
        return FleetShiftLogic.available(state, open?.fleetOpen(), now, includeEarly)
    }

    /**
     * A stored connected of null never equals a Boolean, so this check fails until connectivity
     * has been received.
     */
    fun requireMode(session: AuthSession, standalone: Boolean) = require(read(session).connected == !standalone) { "Данные изменились. Откройте смену заново" }

    fun act(session: AuthSession, id: String, action: String, now: Long, live: () -> Boolean, mutation: () -> Unit) {
        AccountSyncStore(database).transaction {
            require(live()); val state = read(session)
            // dismiss accepts the stored proposal as it is. Every other action needs the proposal
            // that FleetShiftLogic.available still offers at now.
            val proposal = if (action == "dismiss") state.proposal else pending(session, now)
            // start needs kind start, resume needs resume, and both pause and finish need stop or
            // stop_order. Any unknown action is rejected.
            require(proposal != null && proposal.id == id && when (action) {
                "start" -> proposal.kind == "start"; "pause" -> proposal.kind in listOf("stop", "stop_order"); "resume" -> proposal.kind == "resume"
                "finish" -> proposal.kind in listOf("stop", "stop_order"); "dismiss" -> true; else -> false
            }) { "Данные изменились. Откройте смену заново" }
            // The mutation runs only after validation and inside the same transaction, so a later
            // failed require undoes it too.
            mutation()
            if (action == "finish" && proposal.kind == "stop_order") {
                // After the mutation, the shift named by proposal.shiftId must exist exactly once
                // (single throws otherwise) and must have ended before retainLastOrder is set.
                val shift = database.load().shifts.single { it.id == proposal.shiftId }
                require(shift.endedAt != null); database.updateShift(shift.copy(retainLastOrder = true))
            }
            // consumed is set on the state read before the mutation, so the proposal stays as it
            // was but cannot be acted on again.
            require(live()); write(session, state.copy(consumed = true))
        }
    }

    companion object {
        /**
         * CHECK(id=1) keeps the table to one row, which is what the REPLACE write relies on.
         */
        fun create(db: SQLiteDatabase) = db.execSQL("CREATE TABLE fleet_shift_hint (id INTEGER PRIMARY KEY CHECK(id=1), payload TEXT NOT NULL)")
    }
}

/**
 * Passes only id, paused and standalone to FleetShiftLogic.
 */
fun Shift.fleetOpen() = FleetOpenShift(id, paused, standalone)
