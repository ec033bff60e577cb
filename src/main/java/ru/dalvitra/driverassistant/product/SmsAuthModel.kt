/*
 * Runs phone sign-in by SMS code, session checks, logout and account deletion for the UI. Durable
 * state is one JSON record from AuthStore, which holds any pending request, the session, a token
 * still to revoke and a deletion marker, plus flags in SharedPreferences. The Compose fields below
 * mirror that state for the screen. Each action first checks busy, then does its storage and
 * network work on one worker thread and applies its UI changes in a block posted to the main
 * thread. Every write goes through persist, so the in-memory record changes only after the store
 * accepts the new copy.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.AuthApi
import ru.dalvitra.driverassistant.auth.AuthChallenge
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.AuthSession
import ru.dalvitra.driverassistant.auth.AuthStore
import ru.dalvitra.driverassistant.auth.HttpAuthApi
import ru.dalvitra.driverassistant.auth.authMessage
import ru.dalvitra.driverassistant.auth.normalizePhone
import ru.dalvitra.driverassistant.auth.sameOwner

/**
 * The api parameter defaults to an HTTP client that carries this installation's id. hasHistory is
 * public and mutable, and it decides whether local access survives a failed session check.
 */
class SmsAuthModel(
    private val context: Context,
    var hasHistory: Boolean,
    private val api: AuthApi = HttpAuthApi(
        "https://api.service.example",
        false,
        installationId = AuthStore.installation(context),
    ),
) : ViewModel() {
    private val prefs = context.getSharedPreferences("azimuth_pilot_profile", Context.MODE_PRIVATE)
    private val store = AuthStore(context)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var closed = false
    private var logoutRequested = false
    private var storageFailed = false
    /**
     * If the stored record cannot be read, the model starts from an empty record and sets
     * storageFailed. From then on persist refuses to write, so the unreadable store is never
     * overwritten.
     */
    private var record = try { store.read() } catch (_: Exception) {
        storageFailed = true
        JSONObject()
    }
    /**
     * The starting phone is the pending request's phone, else the saved owner, else empty.
     */
    var phone by mutableStateOf(pending()?.optString("phone") ?: owner() ?: ""); private set
    var code by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * A saved pending request reopens the code screen. An unknown phone starts at the welcome
     * screen.
     */
    var step by mutableStateOf(when { pending() != null -> "code"; phone.isEmpty() -> "welcome"; else -> "phone" }); private set
    var challenge by mutableStateOf(pending()?.let(::readChallenge)); private set
    var retryAt by mutableStateOf(0L); private set
    // Verification may be retried 145 seconds after it was started
    var verifyRetryUntil by mutableStateOf(pending()?.optLong("verify_started",0L)?.takeIf { it>0 }?.plus(145) ?: 0L); private set
    /**
     * Both sides are in seconds. A session with expires_at 1000 counts as verified only while
     * now() is below 1000.
     */
    var verified by mutableStateOf(session()?.optLong("expires_at", 0L)?.let { it > now() } == true); private set
    /**
     * Without a live session, a user with history who signed in before keeps local access.
     */
    var localAccess by mutableStateOf(verified || (hasHistory && prefs.getBoolean("signed", false))); private set
    var connected by mutableStateOf(false); private set
    var notifyDone by mutableStateOf(prefs.getBoolean("notify_done", false)); private set
    /**
     * A deletion left at "pending" means an earlier attempt did not finish, so it maps to "error"
     * and the user can retry.
     */
    var deletionState by mutableStateOf<String?>(
        when (record.optString("deletion")) {
            "deleted" -> "success"
            "pending" -> "error"
            else -> null
        },
    ); private set

    /**
     * Epoch seconds, the unit used by every stored expiry and timestamp.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private fun session() = record.optJSONObject("session")
    private fun pending() = record.optJSONObject("pending")
    private fun owner() = prefs.getString("phone", null) ?: session()?.optString("phone")
    /**
     * Returns null when the pending entry has no challenge object yet.
     */
    private fun readChallenge(value: JSONObject) = value.optJSONObject("challenge")?.run { AuthChallenge(getString("id"), getLong("expires_at"), getLong("resend_at"), getString("delivery")) }
    /**
     * The store is written before record is replaced, so a failed write leaves memory matching the
     * disk.
     */
    private fun persist(next: JSONObject) {
        if (storageFailed) throw AuthFailure("unavailable")
        store.write(next)
        record = next
    }
    /**
     * Makes a deep copy through a JSON round trip, so edits to the copy touch record only once
     * persist succeeds.
     */
    private fun clone() = JSONObject(record.toString())

    // Runs work on the worker thread; the returned block is applied on the main thread
    private fun run(verifying: Boolean = false, work: () -> (() -> Unit)) {
        // A second action started while one is running is dropped. busy is cleared only in the
        // posted main-thread block.
        if (busy) return
        busy = true
        error = null
        worker.execute {
            val result = runCatching(work)
            main.post {
                // After onCleared, late results are discarded instead of touching state.
                if (closed) return@post
                busy = false
                result.getOrNull()?.invoke()
                result.exceptionOrNull()?.let { exception ->
                    challenge = pending()?.let(::readChallenge)
                    pending()?.let {
                        phone = it.getString("phone")
                        step = "code"
                    }
                    val authFailure = exception as? AuthFailure
                    verifyRetryUntil = pending()?.optLong("verify_started", 0L)?.takeIf { it > 0 }?.plus(145) ?: 0L
                    if (authFailure?.code == "rate_limited") {
                        // retryAfter is in seconds. A value of 125 blocks request() until
                        // now()+125 and shows "2:05".
                        retryAt = now() + authFailure.retryAfter
                        error = "Слишком много запросов. Новый код можно получить через ${timerText(authFailure.retryAfter)}."
                    } else {
                        // Failures that are not AuthFailure are shown as network errors, with a
                        // separate message while verifying.
                        val message = authFailure?.code ?: if (verifying) "network_verify" else "network"
                        error = authMessage(message)
                        if (authFailure?.code == "expired_code") {
                            // The challenge is marked expired on screen and the verify retry
                            // window is cleared.
                            challenge = challenge?.copy(expiresAt = 0)
                            verifyRetryUntil = 0L
                        }
                    }
                }
                // A logout asked for while busy runs here, once the running action has finished.
                if (logoutRequested) {
                    logoutRequested = false
                    logout()
                }
            }
        }
    }

    /**
     * Sends a saved revoke token to the server. The token is removed only after api.logout
     * returns, so if the call throws, a later request or refresh tries again.
     */
    private fun revokePending() {
        record.optString("revoke").takeIf { it.isNotEmpty() }?.let { token ->
            api.logout(token)
            persist(clone().apply { remove("revoke") })
        }
    }

    /**
     * Accepts up to 12 characters, using only digits and '+'.
     */
    fun changePhone(value: String) { if (!busy && value.length <= 12 && value.all { it in '0'..'9' || it == '+' }) { phone = value; error = null } }
    fun changeCode(value: String) { if (!busy && value.length <= 6 && value.all { it in '0'..'9' }) { code = value; error = null } }
    fun start() { step = "phone" }
    /**
     * Returns null unless access is local and verified, and no deletion is recorded other than the
     * "active" refusal.
     */
    fun syncSession(): AuthSession? = if (!localAccess || !verified || deletionState != null && deletionState != "active") null else session()?.run { AuthSession(getString("phone"), getString("user_id"), getString("token"), getLong("expires_at")) }
    fun reauthenticate() {
        if (busy) return
        localAccess = false
        step = "phone"
        code = ""
        error = null
    }
    fun back() { if (!busy) { step = if (step == "code") "phone" else "welcome"; error = null; code = "" } }

    /**
     * The phone must normalize and match the saved owner.
     */
    fun request(resend: Boolean = false) {
        if (busy) return
        val digits = normalizePhone(phone) ?: return
        if (!sameOwner(owner(), digits)) { error = authMessage("owner"); return }
        // While rate-limited, or when resending before resendAt, the call returns silently.
        if (now() < retryAt || (resend && challenge?.let { now() < it.resendAt } == true)) return
        val value = "+$digits"
        run {
            revokePending()
            val previous = pending()?.let { JSONObject(it.toString()) }
            val previousChallenge = previous?.optJSONObject("challenge")
            // A pending request for the same phone is reused for one day
            val reusable = previous != null && previous.optString("phone") == value && now() - previous.optLong("created") < 60 * 60 * 24 && (previousChallenge == null || !resend && previousChallenge.optLong("expires_at") > now())
            // Reusing the entry keeps its request_id and verify_id, so the server sees the same
            // ids. Otherwise fresh UUIDs and a new creation time are used.
            val current = if (reusable) previous!! else JSONObject().put("phone", value).put("request_id", UUID.randomUUID().toString()).put("verify_id", UUID.randomUUID().toString()).put("created", now())
            // The pending entry is saved before the network call, so the ids survive if the
            // process dies mid-request.
            persist(clone().put("pending", current))
            val challengeResponse = try {
                api.request(digits, current.getString("request_id"))
            } catch (exception: AuthFailure) {
                // When rate-limited, the previous pending entry is restored, or the new one
                // removed, so a rejected request leaves no trace.
                if (exception.code == "rate_limited") persist(clone().apply { previous?.let { put("pending", it) } ?: remove("pending") })
                throw exception
            }
            current.put("challenge", JSONObject().put("id", challengeResponse.id).put("expires_at", challengeResponse.expiresAt).put("resend_at", challengeResponse.resendAt).put("delivery", challengeResponse.delivery))
            persist(clone().put("pending", current))
            return@run {
                phone = value
                code = ""
                challenge = challengeResponse
                step = "code"
                retryAt = 0L
                // A failed or unknown delivery still moves to the code step, but shows a warning.
                error = when (challengeResponse.delivery) { "failed" -> authMessage("unavailable"); "unknown" -> authMessage("network"); else -> null }
            }
        }
    }

    fun verify() {
        if (busy || code.length != 6) return
        val value = code
        val digits = normalizePhone(phone) ?: return
        if (!sameOwner(owner(), digits)) { error = authMessage("owner"); return }
        run(true) {
            // With no pending request on disk there is nothing to verify, so this is reported as
            // an expired code.
            val current = pending()?.let { JSONObject(it.toString()) } ?: throw AuthFailure("expired_code")
            if (normalizePhone(current.getString("phone")) != digits) throw AuthFailure("owner")
            // If no challenge was saved, one is requested again with the same request_id before
            // verifying.
            val activeChallenge = readChallenge(current) ?: api.request(digits, current.getString("request_id")).also { response ->
                current.put("challenge", JSONObject().put("id", response.id).put("expires_at", response.expiresAt).put("resend_at", response.resendAt).put("delivery", response.delivery))
                persist(clone().put("pending", current))
            }
            // verify_started feeds verifyRetryUntil, which is started+145 seconds.
            current.put("verify_started", now())
            persist(clone().put("pending", current))
            val response = try {
                api.verify("+$digits", activeChallenge.id, value, current.getString("verify_id"))
            } catch (exception: AuthFailure) {
                // A wrong or expired code clears verify_started. Other failures keep it, so the
                // retry window stays.
                if (exception.code in setOf("invalid_code", "expired_code")) {
                    current.remove("verify_started")
                    persist(clone().put("pending", current))
                }
                throw exception
            }
            // The session replaces the pending request in a single write.
            persist(clone().apply { remove("pending") }.put("session", JSONObject().put("phone", response.phone).put("user_id", response.userId).put("token", response.token).put("expires_at", response.expiresAt)))
            // If the commit fails, check throws, and run reports the failure.
            check(prefs.edit().putString("phone", response.phone).putBoolean("signed", true).commit())
            return@run {
                phone = response.phone
                code = ""
                challenge = null
                verified = true
                localAccess = true
            }
        }
    }

    fun refresh() {
        // The check is skipped when storage is unreadable or any deletion state is set.
        if (busy || storageFailed || deletionState != null) return
        val token = session()?.optString("token").orEmpty()
        // It is also skipped when there is neither a token to check nor one to revoke.
        if (token.isEmpty() && record.optString("revoke").isEmpty()) return
        run {
            revokePending()
            var ok = false
            if (token.isNotEmpty()) {
                try {
                    api.check(token)
                    ok = true
                } catch (exception: AuthFailure) {
                    // A server-side deletion is recorded locally and the display cache is cleared
                    // under the shared lock.
                    if (exception.code == "account_deleted") {
                        synchronized(AccountSyncEngine.lock) {
                            persist(clone().put("deletion", "deleted"))
                            ProductDatabase(context).use { db -> runCatching { db.displayCache.clear() } }
                        }
                        return@run {
                            deletionState = "success"
                            verified = false
                        }
                    }
                    // Only "unauthorized" drops the session. Any other failure propagates and
                    // leaves it in place.
                    if (exception.code != "unauthorized") throw exception
                    persist(clone().apply { remove("session") })
                }
            }
            return@run {
                verified = ok
                // A failed check removes local access only for users without history.
                if (!ok && !hasHistory) localAccess = false
            }
        }
    }

    fun logout() {
        if (deletionState != null) return
        if (busy) {
            logoutRequested = true
            return
        }
        run {
            synchronized(AccountSyncEngine.lock) {
                val next = clone()
                // The session token becomes a revoke token, so revokePending, or a later refresh
                // or request, can still send it.
                session()?.optString("token")?.takeIf { it.isNotEmpty() }?.let { next.put("revoke", it) }
                next.remove("session")
                next.remove("pending")
                persist(next)
                ProductDatabase(context).use { db -> runCatching { db.displayCache.clear() } }
                check(prefs.edit().putBoolean("signed", false).commit())
            }
            // A failed revoke does not fail the logout, because the token stays in the record.
            runCatching { revokePending() }
            return@run {
                localAccess = false
                verified = false
                step = "phone"
                code = ""
                challenge = null
            }
        }
    }

    fun deleteAccount() {
        // Deletion sets busy and deletionState itself and runs on the worker directly, not through
        // run.
        if (busy || storageFailed) return
        val token = session()?.optString("token")?.takeIf { it.isNotEmpty() }
        if (token == null) {
            reauthenticate()
            return
        }
        busy = true
        deletionState = "busy"
        worker.execute {
            var activeShift = false
            val result = runCatching {
                synchronized(AccountSyncEngine.lock) {
                    // Once a deletion marker exists, a retry skips the shift check and goes
                    // straight to the server.
                    if (!record.has("deletion")) {
                        // Deletion is refused while a shift is active; the dialog then shows "active".
                        ProductDatabase(context).use { db ->
                            activeShift = db.readableDatabase.rawQuery("SELECT 1 FROM shifts WHERE active=1 LIMIT 1", null).use { it.moveToFirst() }
                            check(!activeShift)
                        }
                        // The marker is saved before the server call, so an interrupted attempt
                        // reopens as "error".
                        persist(clone().put("deletion", "pending"))
                    }
                    api.deleteAccount(token)
                    persist(clone().put("deletion", "deleted"))
                    ProductDatabase(context).use { db -> runCatching { db.displayCache.clear() } }
                }
            }
            main.post {
                if (closed) return@post
                busy = false
                // Success maps to "success". A failure after the marker was written maps to
                // "error". A refusal because of an active shift maps to "active", and anything
                // else returns to null.
                deletionState = when {
                    result.isSuccess -> "success"
                    record.has("deletion") -> "error"
                    activeShift -> "active"
                    else -> null
                }
                val authFailure = result.exceptionOrNull() as? AuthFailure
                // On "unauthorized" the marker is removed and sign-in starts over. If that write
                // fails, the state stays "error".
                if (authFailure?.code == "unauthorized") {
                    runCatching { persist(clone().apply { remove("deletion") }) }
                        .onSuccess {
                            deletionState = null
                            reauthenticate()
                        }
                }
            }
        }
    }

    /** Closes the refusal shown while a shift is active; the other deletion states stay. */
    fun closeDeletion() { if (deletionState == "active") deletionState = null }
    /**
     * Only false is ever stored. Passing true writes nothing and returns false.
     */
    fun setConnected(value: Boolean): Boolean = if (value) false else prefs.edit().putBoolean("connected", value).commit().also { if (it) connected = value }
    fun finishPermissions() { if (prefs.edit().putBoolean("notify_done", true).commit()) notifyDone = true }
    fun setupBack() { if (prefs.edit().putBoolean("notify_done", false).commit()) notifyDone = false }
    /**
     * Returns to the code screen when a network error left the model on the phone step while a
     * request is still pending.
     */
    fun recoverPendingScreen() { if (pending() != null && step == "phone" && error == authMessage("network")) step = "code" }
    /**
     * Marks the model closed so queued main-thread posts do nothing, then stops the worker.
     */
    override fun onCleared() { closed = true; worker.shutdown() }
}

/** Wait before the next code, "m:ss" (65 seconds read "1:05"). */
internal fun timerText(seconds: Long): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
