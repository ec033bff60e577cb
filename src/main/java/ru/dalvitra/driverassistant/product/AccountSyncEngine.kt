/*
 * Synchronizes the local driver account database with a remote account service and reports the
 * outcome as a SyncStatus screen code. run reads the current session, fetches the remote state and
 * accounting policy, then links, claims, resumes a claim or flags a conflict. After that it
 * imports fleet data and uploads pending local changes, mapping any failure to a status.
 * startAccounting activates accounting remotely, and restoreAccounting adopts a remote accounting
 * snapshot. Both public entry points hold the companion lock, share the companion coalescing
 * memory, and follow every network call with a check that the signed-in account is unchanged.
 */
package ru.dalvitra.driverassistant.product

import android.database.Cursor
import android.os.SystemClock
import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.AuthSession
import java.io.File

/**
 * unifiedInstallation is required by every unified and accounting path, which fail their require
 * checks without it. The default backupAccounting throws, so accepting accounting fails unless a
 * callback is supplied. currentSession is called again after each remote step to detect an account
 * switch.
 */
class AccountSyncEngine(
    private val database: ProductDatabase,
    private val api: AccountSyncApi,
    private val unifiedInstallation: String? = null,
    private val activateUnified: ((String, Long, Boolean) -> Unit)? = null,
    private val activateFleetHistory: ((String, Long, String) -> Unit)? = null,
    private val backupAccounting: (String, String) -> Unit = { _, _ ->
        error("Accounting backup unavailable")
    },
    private val currentSession: () -> AuthSession?,
) {
    // Holding the shared companion lock means runs and startAccounting calls from any instance
    // never overlap. consent allows claiming or overwriting, and trigger decides whether
    // coalescing may skip the run or record a key.
    fun run(consent: Boolean = false, trigger: AccountSyncTrigger = AccountSyncTrigger.EXPLICIT): SyncStatus = synchronized(lock) {
        val store = AccountSyncStore(database, unifiedInstallation)
        val session = currentSession()
        // Without a session, nothing is read from the network and coalescing is forgotten, so the
        // next signed-in periodic run cannot be skipped.
        if (session == null) {
            coalescing.clear()
            return SyncStatus("login")
        }
        val accounting = AccountSyncAccounting(database)
        // Starts from the locally remembered policy so early failures still report one; it is
        // replaced once the remote state is decoded.
        var accountingPolicy: AccountingPolicy? = accounting.policy(session.userId)
        var profileAttempted = false
        var profileFetched = false
        var parkProfile: JSONObject? = null
        var fleetImported = false
        val hasData = store.hasData()
        var unifiedAvailable = false
        // 7 is the assumed ceiling when the remote omits max_snapshot_version; unified support
        // needs at least 8.
        var maxSnapshotVersion = 7

        // Aborts when the signed-in account changed while syncing.
        fun live() {
            val current = currentSession()
            // Comparing both token and userId catches both a re-login and a switch of user; the
            // resulting AuthFailure maps to the login screen in the catch below.
            if (current == null || current.token != session.token || current.userId != session.userId) throw AuthFailure("unauthorized")
        }

        // Key of an idle, fully acknowledged state; null when coalescing must not apply.
        fun coalescingKey(): String? {
            val state = store.state(false)
            // A key is produced only for an idle state that this user owns, is unlocked, has no
            // claim and has no unacknowledged local changes.
            if (state.owner == session.userId && !state.locked && state.claim == null && state.local == state.acknowledged) {
                val current = currentSession()
                if (current != null && current.token == session.token && current.userId == session.userId) {
                    val pending = database.readableDatabase
                        .rawQuery("SELECT 1 FROM account_sync WHERE id=1 AND pending IS NOT NULL", null)
                        .use(Cursor::moveToFirst)
                    // A pending row in account_sync means work is queued, so coalescing is
                    // disabled.
                    if (pending) return null
                    // The key mixes the session, database path, installation and all state
                    // counters, so any change to them yields a different key and defeats
                    // coalescing.
                    return api.feedScope(AccountSyncPolicy.key(session.token, session.userId, database.readableDatabase.path, unifiedInstallation ?: "", state.generation.toString(), state.server.toString(), state.local.toString(), state.acknowledged.toString()))
                }
            }
            return null
        }

        fun profile(): JSONObject? {
            // The profile is requested at most once per run, even when it came back null. If the
            // call threw, profileFetched stays false, which blocks coalescing in done.
            if (!profileAttempted) {
                profileAttempted = true
                parkProfile = api.parkProfile(session.token)
                profileFetched = true
                live()
            }
            return parkProfile
        }

        fun optionalProfile(): JSONObject? {
            return try {
                profile()
            } catch (failure: Exception) {
                // Codes that mean the session is invalid are rethrown; any other failure is
                // swallowed after re-checking the session, and null is returned.
                if ((failure as? AuthFailure)?.code in listOf("unauthorized", "reauth_required", "writer_revoked", "account_deleted")) throw failure
                live()
                null
            }
        }

        fun done(status: SyncStatus): SyncStatus {
            // Only a foreground run that saved, imported fleet data and did not lose the profile
            // call records a key. Periodic runs with the same key then return early; a failure to
            // compute the key just records null.
            if (trigger == AccountSyncTrigger.FOREGROUND && status.screen == "saved" && fleetImported && (!profileAttempted || profileFetched)) {
                coalescing.remember(runCatching { coalescingKey() }.getOrNull())
            }
            // Every status returned through done carries the profile, whether it was checked, and
            // the current accounting policy.
            return status.copy(
                profile = parkProfile,
                profileChecked = profileAttempted,
                accounting = accountingPolicy,
            )
        }

        fun receiveFeed(bindingId: String?, receive: (Sequence<JSONObject>) -> Unit) {
            // The generation is captured once; currentWriter aborts the feed if the generation or
            // owner changes, the store locks or a claim appears.
            val generation = store.state(false).generation
            fun currentWriter() {
                live()
                val current = store.state(false)
                require(current.owner == session.userId && current.generation == generation && !current.locked && current.claim == null)
            }
            // A feed scope exists only when a binding is known; its key includes the generation
            // and unified flag, so a new generation gets a new scope.
            val scope = bindingId
                ?.let { AccountSyncPolicy.key(session.token, session.userId, generation.toString(), it, database.readableDatabase.path, store.isUnified().toString()) }
                ?.let { api.feedScope(it) }
            FleetSyncFeed.receive(
                api,
                FleetSyncFeed.receipt(database),
                session.token,
                session.userId,
                scope,
                File(database.readableDatabase.path + ".fleet-pages"),
                ::currentWriter,
                { store.transaction(it) },
                receive,
            )
        }

        fun importFleet() {
            // Unified path: the profile is applied first, tolerating non-auth failures. The feed
            // binding is taken from the last dayBook period with a binding, else the single
            // membership binding. With zero or several memberships it returns without a feed.
            if (store.isUnified()) {
                try {
                    val profile = profile()
                    if (profile != null) {
                        live()
                        UnifiedRuntime(database, requireNotNull(unifiedInstallation))
                            .receiveProfile(profile, session.userId, System.currentTimeMillis(), ::live)
                    }
                } catch (failure: Exception) {
                    if ((failure as? AuthFailure)?.code in listOf("unauthorized", "reauth_required", "writer_revoked", "account_deleted")) throw failure
                    live()
                }
                val snapshot = requireNotNull(UnifiedAccountStorage(database).read())
                val bindingId = UnifiedPeriods(snapshot.toJson().getJSONObject("dayBook")).periods
                    .lastOrNull { it.bindingId != null }?.bindingId
                    ?: UnifiedMembership.bindings(snapshot.toJson()).singleOrNull()
                    ?: return
                receiveFeed(bindingId) { pages ->
                    UnifiedRuntime(database, requireNotNull(unifiedInstallation))
                        .receiveFleet(pages, session.userId, bindingId, System.currentTimeMillis(), ::live)
                }
                return
            }
            // Legacy path, only with a stored config. Shifts are received with the profile, or
            // with null after a non-auth failure; the callback accepts writes only while the token
            // is unchanged.
            if (database.load().config != null) {
                val generation = store.state(false).generation
                try {
                    val profile = profile()
                    live()
                    FleetShiftStore(database).receive(profile, session, System.currentTimeMillis(), generation) { currentSession()?.token == session.token }
                } catch (failure: Exception) {
                    if ((failure as? AuthFailure)?.code in listOf("unauthorized", "reauth_required", "writer_revoked", "account_deleted")) throw failure
                    live()
                    FleetShiftStore(database).receive(null, session, System.currentTimeMillis(), generation) { currentSession()?.token == session.token }
                }
                // The legacy feed runs only when no dayBook exists; its binding comes from the
                // profile on a best-effort basis.
                if (database.load().dayBook == null) {
                    val bindingId = parkProfile?.let { profile ->
                        runCatching { UnifiedFleetImport.binding(profile, session.userId) }.getOrNull()
                    }
                    receiveFeed(bindingId) { pages ->
                        store.transaction {
                            live()
                            // Re-checking ownership inside the transaction rejects pages if the
                            // store changed between the writer check and the write.
                            val current = store.state()
                            require(current.owner == session.userId && !current.locked && current.claim == null)
                            database.receiveFleetPages(pages, session.userId, System.currentTimeMillis())
                            live()
                        }
                    }
                }
            }
        }

        try {
            // A periodic run without consent whose key was recently recorded reports saved without
            // any network call.
            if (!consent && trigger == AccountSyncTrigger.PERIODIC && coalescing.recent(coalescingKey())) return SyncStatus("saved", savedAt = store.state(false).savedAt)
            coalescing.clear()
            val state = store.state()
            // A store owned by another user is locked rather than overwritten.
            if (state.owner != null && state.owner != session.userId) { store.lock(); return SyncStatus("owner") }
            live()
            val remote = api.state(session.token)
            live()
            // Failed require checks throw IllegalArgumentException, which lands in the generic
            // error branches of the catch.
            require(remote.getInt("schema_version") == 1)
            val policy = AccountingPolicy.decode(remote)
            // A required accounting policy stops normal syncing and returns the accounting screen.
            if (policy.required) {
                accounting.observePending(session.userId, policy, state, ::live)
                accountingPolicy = policy
                return done(SyncStatus("accounting", remote = remote))
            }
            accounting.remember(session.userId, policy)
            accountingPolicy = policy
            maxSnapshotVersion = remote.optInt("max_snapshot_version", 7)
            unifiedAvailable = maxSnapshotVersion >= 8
            if (store.isUnified() || remote.optInt("snapshot_version") >= 8) require(unifiedInstallation != null)
            val storedVersion = UnifiedAccountStorage(database).read()?.toJson()?.let { it.number("version") }
            // The remote must support the stored snapshot version; for example, stored 11 against
            // remote max 10 fails.
            if (storedVersion != null) require(remote.optInt("max_snapshot_version", 7).toLong() >= storedVersion)
            // Active accounting needs a version-11 unified snapshot whose origin activatedAt
            // matches the policy startedAt; without such a snapshot the store is locked and
            // restored from the remote.
            if (accountingPolicy!!.status == "active") {
                require(maxSnapshotVersion >= 11 && unifiedInstallation != null)
                val unifiedSnapshot = UnifiedAccountStorage(database).read()
                if (unifiedSnapshot == null || unifiedSnapshot.version != 11) {
                    store.lock()
                    return done(restoreAccounting(session, remote, consent, ::live))
                }
                val origin = unifiedSnapshot.toJson().getJSONObject("dayBook").getJSONObject("origin")
                require(origin.number("activatedAt") == accountingPolicy!!.startedAt)
            }
            // Three cases: an unowned store with no claim, an owned store with no claim, or an
            // interrupted claim to resume.
            if (state.claim == null) {
                if (state.owner == null) {
                    // An existing remote account plus local data is a conflict even with consent;
                    // unsent reports whether local changes were never acknowledged.
                    if (remote.getBoolean("exists") && hasData) {
                        store.lock()
                        return SyncStatus("conflict", unsent = state.local != state.acknowledged)
                    }
                    // With consent, an existing remote snapshot is checked for matching revision
                    // and digest and validated before claiming. The claim is stored locally before
                    // api.claim, so an interruption can resume in the else branch below.
                    if (consent) {
                        if (remote.getBoolean("exists")) {
                            val phoneSnapshot = api.snapshot(session.token)
                            live()
                            require(phoneSnapshot.getLong("revision") == remote.getLong("revision"))
                            val payload = phoneSnapshot.getString("payload")
                            require(AccountSnapshot.digest(payload) == phoneSnapshot.getString("digest"))
                            store.validate(phoneSnapshot.getString("payload"))
                        }
                        store.claim(session.userId, remote, remote.getBoolean("exists"))
                        val claimed = api.claim(session.token, JSONObject(requireNotNull(store.state().claim)))
                        live()
                        store.claimed(claimed)
                        val download = if (remote.getBoolean("exists")) api.snapshot(session.token) else null
                        live()
                        store.finishClaim(download)
                    } else {
                        // Without consent, fleet shifts may still be imported into an unlocked
                        // non-unified store, ignoring failures. The user then gets the phone or
                        // local choice.
                        if (remote.getBoolean("can_write") || remote.getLong("generation") <= 0L) {
                            val profile = optionalProfile()
                            if (!state.locked && !store.isUnified()) {
                                runCatching {
                                    FleetShiftStore(database).receive(profile, session, System.currentTimeMillis(), state.generation) { currentSession()?.token == session.token }
                                }
                            }
                        }
                        return done(SyncStatus(if (remote.getBoolean("exists")) "phone" else "local", remote.getLong("saved_at"), remote.optInt("shift_count"), remote))
                    }
                } else if (!remote.getBoolean("can_write") || remote.getLong("generation") != state.generation) {
                    store.lock()
                    return SyncStatus("conflict", unsent = state.local != state.acknowledged)
                }
            } else {
                // Resume an interrupted claim.
                val claim = JSONObject(state.claim)
                // The claim call is skipped if it was already recorded as claimed; the download
                // follows the stored download flag.
                if (!claim.optBoolean("claimed")) {
                    val claimed = api.claim(session.token, claim)
                    live()
                    store.claimed(claimed)
                }
                val download = if (claim.getBoolean("download")) api.snapshot(session.token) else null
                live()
                store.finishClaim(download)
            }
            if (store.locked()) store.unlock()
            // Two passes: the first may import fleet data and upload, and the second uploads
            // changes produced meanwhile. Anything still unacknowledged afterwards yields error.
            repeat(2) {
                live()
                var pending = store.pending(session.userId)
                if (pending == null && !fleetImported) {
                    fleetImported = true
                    // Activation of unified or fleet-history storage happens at most once per run,
                    // before importFleet, and only when the remote allows version 8 or higher.
                    if (unifiedAvailable && unifiedInstallation != null && !store.isUnified()) {
                        val profile = optionalProfile()
                        val parkProfileUi = profile?.let { decodeParkProfile(it, session.userId) }
                        live()
                        if (parkProfileUi == ParkProfileUi.Standalone) {
                            activateUnified?.invoke(unifiedInstallation, System.currentTimeMillis(), true)
                        } else if (parkProfileUi is ParkProfileUi.Connected && maxSnapshotVersion >= 10) {
                            activateFleetHistory?.invoke(unifiedInstallation, System.currentTimeMillis(), UnifiedFleetImport.binding(requireNotNull(profile), session.userId))
                        }
                    }
                    importFleet()
                    pending = store.pending(session.userId)
                }
                if (pending == null) return done(SyncStatus("saved", savedAt = store.state(false).savedAt))
                // The remote state already holds this exact change; skip the upload.
                val saved = if (remote.getBoolean("can_write") &&
                    remote.getLong("generation") == pending.getLong("generation") &&
                    remote.getLong("revision") == pending.getLong("base_revision") + 1L &&
                    remote.optString("digest") == AccountSnapshot.digest(pending.getString("payload"))
                ) remote else api.put(session.token, pending)
                live()
                store.acknowledge(session.userId, pending, saved)
            }
            val after = store.state(false)
            done(SyncStatus(if (after.local == after.acknowledged) "saved" else "error", savedAt = after.savedAt))
        } catch (failure: Exception) {
            coalescing.clear()
            val state = store.state()
            val code = (failure as? AuthFailure)?.code
            val status = if (code == "account_deleted") {
                store.lock()
                SyncStatus("deleted")
            } else {
                // A first claim on generation 0 that the server rejected as a conflict is
                // discarded and the sync restarts with default arguments. JVM monitors are
                // reentrant, so the nested run does not deadlock on the lock.
                if (code == "revision_conflict" && state.generation == 0L && state.claim != null && !JSONObject(state.claim).optBoolean("claimed")) {
                    store.rejectedClaim()
                    return run()
                }
                // Example: a claim built at snapshot_version 7 while the remote allows 11
                // satisfies 7 < min(11, 11), so it is discarded and the sync restarts.
                if (code == "version_unsupported" && unifiedInstallation != null && unifiedAvailable && state.generation == 0L && state.claim != null &&
                    !JSONObject(state.claim).optBoolean("claimed") && JSONObject(state.claim).optInt("snapshot_version", 7) < minOf(11, maxSnapshotVersion)
                ) {
                    store.rejectedClaim()
                    return run()
                }
                when {
                    // Conflicts and pending accounting lock the store, so later runs stop before
                    // writing until it is unlocked.
                    code in listOf("writer_revoked", "revision_conflict", "request_conflict") -> { store.lock(); SyncStatus("conflict", unsent = state.local != state.acknowledged) }
                    code == "accounting_pending" -> { store.lock(); SyncStatus("error") }
                    code in listOf("unauthorized", "reauth_required") -> SyncStatus("login")
                    // retryAfter is at least 60 seconds; for example, 10 becomes 60, and a missing
                    // value also gives 60.
                    state.claim != null -> SyncStatus("claimederror", retryAfter = (failure as? AuthFailure)?.retryAfter?.coerceAtLeast(60L) ?: 60L)
                    !hasData -> SyncStatus("loaderror", retryAfter = (failure as? AuthFailure)?.retryAfter?.coerceAtLeast(60L) ?: 60L)
                    else -> SyncStatus("error", state.savedAt, retryAfter = (failure as? AuthFailure)?.retryAfter?.coerceAtLeast(60L) ?: 60L)
                }
            }
            done(status)
        }
    }

    // Clears coalescing, then activates accounting if the remote has not yet, or otherwise makes
    // the local store match the active accounting state.
    fun startAccounting(config: DriverConfig, terms: DayTerms, categories: List<ExpenseCategory>): SyncStatus = synchronized(lock) {
        coalescing.clear()
        val session = currentSession() ?: return SyncStatus("login")
        val store = AccountSyncStore(database, unifiedInstallation)
        val accounting = AccountSyncAccounting(database)
        try {
            require(unifiedInstallation != null)
            val state = store.state()
            // Unlike run, a foreign owner is reported without locking the store.
            if (state.owner != null && state.owner != session.userId) return SyncStatus("owner")
            fun live() {
                val current = currentSession()
                if (current == null || current.token != session.token || current.userId != session.userId) throw AuthFailure("unauthorized")
            }
            live()
            val remote = api.state(session.token)
            live()
            val policy = AccountingPolicy.decode(remote)
            if (policy.required) accounting.observePending(session.userId, policy, state, ::live) else accounting.remember(session.userId, policy)
            if (policy.status != "active") {
                // Starting needs a required policy and remote support for version 11; the store
                // stays locked while the request is prepared and sent.
                require(policy.required && remote.optInt("max_snapshot_version", 7) >= 11)
                store.lock()
                val request = accounting.prepare(session.userId, remote) {
                    val binding = remote.getJSONObject("accounting").opt("binding_id")
                    val bindingId = if (binding == null || binding == JSONObject.NULL) null else {
                        // The binding must be absent, JSON null or 64 lowercase hex characters.
                        require(binding is String && Regex("[a-f0-9]{64}").matches(binding))
                        binding
                    }
                    UnifiedExplicitStart.create(config, terms, categories, System.currentTimeMillis(), bindingId)
                }
                live()
                // The state from before the start call is passed to acceptAccounting together with
                // the server reply.
                val before = store.state()
                val saved = api.start(session.token, request)
                live()
                val savedPolicy = AccountingPolicy.decode(saved)
                require(savedPolicy.status == "active")
                // Without write rights the activated account is only reported as phone data, not
                // stored locally.
                return if (!saved.getBoolean("can_write")) {
                    SyncStatus("phone", savedAt = saved.optLong("saved_at"), remote = saved, accounting = savedPolicy)
                } else {
                    store.acceptAccounting(session.userId, saved, before, backupAccounting)
                    SyncStatus("saved", savedAt = saved.getLong("saved_at"), accounting = savedPolicy)
                }
            }
            // A local version-11 snapshot means accounting is already in place, so a normal
            // explicit run finishes the sync.
            if (UnifiedAccountStorage(database).read()?.version == 11) {
                return run(false, AccountSyncTrigger.EXPLICIT)
            }
            store.lock()
            return restoreAccounting(session, remote, consent = false, ::live).copy(accounting = policy)
        } catch (failure: Exception) {
            // Binding or revision conflicts complete the local accounting record; the returned
            // policy is then re-read from it.
            if ((failure as? AuthFailure)?.code in listOf("binding_conflict", "revision_conflict")) accounting.complete(session.userId)
            if ((failure as? AuthFailure)?.code == "account_deleted") store.lock()
            val status = when ((failure as? AuthFailure)?.code) {
                "unauthorized", "reauth_required" -> "login"
                "account_deleted" -> "deleted"
                else -> "error"
            }
            val retry = (failure as? AuthFailure)?.retryAfter?.coerceAtLeast(60L) ?: 60L
            return SyncStatus(status, retryAfter = retry, accounting = accounting.policy(session.userId))
        }
    }

    // Downloads and adopts the remote accounting snapshot. Without write rights it returns phone
    // unless consent allows claiming the accounting account first.
    private fun restoreAccounting(session: AuthSession, remote: JSONObject, consent: Boolean, live: () -> Unit): SyncStatus {
        val store = AccountSyncStore(database, unifiedInstallation)
        if (!remote.getBoolean("can_write")) {
            if (!consent) return SyncStatus("phone", remote.getLong("saved_at"), remote.optInt("shift_count"), remote)
            val claim = store.claimAccounting(session.userId, remote)
            if (!claim.optBoolean("claimed")) {
                live()
                val claimed = api.claim(session.token, claim)
                live()
                store.claimed(claimed)
            }
        }
        val status = store.state()
        live()
        val snapshot = api.snapshot(session.token)
        live()
        require(AccountingPolicy.decode(snapshot) == AccountingPolicy.decode(remote))
        // When writable, the snapshot generation must match the remote; otherwise it must match
        // the local generation produced by the claim. The revision must not be older than the
        // remote state.
        require(snapshot.getLong("generation") == if (remote.getBoolean("can_write")) remote.getLong("generation") else status.generation)
        require(snapshot.getLong("revision") >= remote.getLong("revision"))
        store.acceptAccounting(session.userId, snapshot, status, backupAccounting)
        return SyncStatus("saved", savedAt = snapshot.getLong("saved_at"))
    }

    companion object {
        /**
         * One lock shared by every instance in the process; it is internal so other code in the
         * module can synchronize on it.
         */
        internal val lock = Any()
        /**
         * Coalescing memory is shared across instances and timed with the elapsed-time clock,
         * which deep sleep does not pause.
         */
        private val coalescing = AccountSyncCoalescing { SystemClock.elapsedRealtime() }
    }
}
