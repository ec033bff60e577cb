/*
 * Keeps one database row that records which user owns this device's data, the server generation
 * and revision, and a local revision counter, and uses it to run claim, upload and
 * accounting-start exchanges with a server. Database triggers on every synced table bump the local
 * revision on each write and abort writes while the row is locked, unless the row is muted. A
 * claim goes through claim, then claimed, then finishClaim, and lock stays set until finishClaim
 * clears it. Uploads go through pending and then acknowledge, which store and then clear a request
 * for retry. Most methods re-read the row inside a transaction and check it with require before
 * changing anything.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.util.UUID

/**
 * unifiedInstallation must be non-null for any payload of version 8 to 11; without it validate and
 * the unified restore paths fail their require checks.
 */
class AccountSyncStore(
    private val database: ProductDatabase,
    private val unifiedInstallation: String? = null,
) {
    /**
     * Mirrors the single account_sync row; local counts trigger-recorded writes and acknowledged
     * is the local value the server has last confirmed.
     */
    data class State(
        val owner: String?,
        val generation: Long,
        val server: Long,
        val local: Long,
        val acknowledged: Long,
        val savedAt: Long,
        val locked: Boolean,
        val pending: String?,
        val claim: String?,
    )

    /**
     * With includePending false the pending text is never fetched, which locked() uses to stay
     * cheap.
     */
    fun state(includePending: Boolean = true): State = database.readableDatabase.rawQuery(
        "SELECT owner,generation,server_revision,local_revision,acknowledged," +
            "saved_at,locked,length(pending),claim FROM account_sync WHERE id=1",
        null,
    ).use { cursor ->
        check(cursor.moveToFirst())
        /**
         * Column 7 is length(pending), so a null pending gives a null length and no payload is
         * read.
         */
        val pending = if (!includePending || cursor.isNull(7)) {
            null
        } else {
            // The pending payload is read in chunks of 100000 characters.
            buildString {
                // substr is 1-based, so a 250000-character payload is fetched at starts 1, 100001
                // and 200001 and joined in order.
                for (start in 1..cursor.getInt(7) step 100_000) {
                    database.readableDatabase.rawQuery(
                        "SELECT substr(pending,?,100000) FROM account_sync WHERE id=1",
                        arrayOf(start.toString()),
                    ).use { part -> check(part.moveToFirst()); append(part.getString(0)) }
                }
            }
        }
        State(
            cursor.getString(0),
            cursor.getLong(1),
            cursor.getLong(2),
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getLong(5),
            cursor.getInt(6) != 0,
            pending,
            cursor.getString(8),
        )
    }

    fun locked(): Boolean = state(includePending = false).locked
    /**
     * Only the profile table is checked, so other tables holding rows do not count as data here.
     */
    fun hasData(): Boolean = database.readableDatabase.rawQuery(
        "SELECT 1 FROM profile LIMIT 1",
        null,
    ).use(Cursor::moveToFirst)

    fun isUnified(): Boolean = UnifiedAccountStorage(database).hasDocument()

    /**
     * Returns nothing; any rejection comes from the parse or decode calls throwing. Versions 8 to
     * 11 go to the unified codec, and every other version goes to the legacy decoder.
     */
    fun validate(payload: String) {
        val version = StorageJson.parse(payload).number("version")
        if (version in 8..11) {
            require(unifiedInstallation != null)
            UnifiedSnapshotCodec.decode(payload)
        } else AccountSnapshot.decode(payload)
    }

    /**
     * Allowed only before any generation has been accepted and while the stored claim is not yet
     * marked claimed. A missing claim throws. The row is then unlocked and its owner cleared.
     */
    fun rejectedClaim() {
        transaction {
            val current = state()
            require(current.generation == 0L && !JSONObject(requireNotNull(current.claim)).optBoolean("claimed"))
            update(ContentValues().apply { putNull("owner"); putNull("claim"); put("locked", 0) })
        }
    }

    /**
     * Fails unless exactly one row changed, which holds only while the id=1 row exists.
     */
    private fun update(values: ContentValues) {
        check(database.writableDatabase.update("account_sync", values, "id=1", null) == 1)
    }

    /**
     * Any exception from action skips setTransactionSuccessful, so endTransaction rolls back every
     * write made inside.
     */
    fun <T> transaction(action: () -> T): T {
        val writable = database.writableDatabase
        writable.beginTransaction()
        return try { action().also { writable.setTransactionSuccessful() } } finally {
            writable.endTransaction()
        }
    }

    fun lock() = update(ContentValues().apply { put("locked", 1) })
    fun unlock() = update(ContentValues().apply { put("locked", 0) })

    /**
     * Idempotent while a claim is stored: a retry returns the saved claim unchanged and does not
     * make a new request_id.
     */
    fun claim(
        user: String,
        remote: JSONObject,
        download: Boolean,
    ): JSONObject = transaction {
        val current = state()
        require(current.owner == null || current.owner == user)
        // A saved claim is returned without comparing it to remote or download.
        current.claim?.let { return@transaction JSONObject(it) }
        val claim = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("expected_revision", remote.getLong("revision"))
            .put("expected_generation", remote.getLong("generation"))
            .put("download", download)
        val unifiedInstallation = unifiedInstallation
        // A remote that omits max_snapshot_version counts as 7 and gets no snapshot_version. For
        // example, a remote maximum of 14 is capped to 11.
        if (unifiedInstallation != null && remote.optInt("max_snapshot_version", 7) >= 8) {
            claim.put("snapshot_version", minOf(11, remote.getInt("max_snapshot_version")))
        }
        update(
            ContentValues().apply {
                put("owner", user); put("claim", claim.toString()); put("locked", 1)
            },
        )
        claim
    }

    /**
     * Runs outside its own transaction, so the read and the update here are not atomic unless the
     * caller wraps them.
     */
    fun claimed(response: JSONObject) {
        val current = state()
        val claim = JSONObject(requireNotNull(current.claim))
            .put("claimed", true)
        update(
            ContentValues().apply {
                put("generation", response.getLong("generation"))
                put("server_revision", response.getLong("revision"))
                put("claim", claim.toString())
            },
        )
    }

    /**
     * Local feed, shift-hint and cache data are cleared before the checks, but the outer
     * transaction rolls the table writes back if a require fails.
     */
    fun finishClaim(download: JSONObject?) = transaction {
        FleetSyncFeed.clear(database)
        database.writableDatabase.delete("fleet_shift_hint", null, null)
        // A failure to clear the display cache is ignored.
        runCatching { database.displayCache.clear() }
        val current = state()
        val claim = JSONObject(requireNotNull(current.claim))
        // The download argument must agree with the download flag saved in the claim: non-null
        // only when true.
        require(claim.optBoolean("claimed") && claim.getBoolean("download") == (download != null))
        if (download != null) {
            require(
                download.getLong("generation") == current.generation &&
                    download.getBoolean("can_write") &&
                    download.getLong("revision") == current.server &&
                    AccountSnapshot.digest(download.getString("payload")) == download.getString("digest"),
            )
            validate(download.getString("payload"))
            for (table in listOf(
                "profile", "shifts", "orders", "categories", "outside_operations", "day_accounting",
                "drafts", "notices", "shift_restore_checks",
            ) + UnifiedStorageSchema.syncedTables) {
                // Restoring is refused if any synced table already has a row, so a download never
                // merges into existing data.
                require(!database.readableDatabase.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { it.moveToFirst() })
            }
            // Muting makes the triggers skip both the lock check and the revision bump, so restore
            // inserts succeed on a locked row and leave local unchanged.
            update(ContentValues().apply { put("muted", 1) })
            val version = StorageJson.parse(download.getString("payload")).number("version")
            if (version in 8..11) {
                UnifiedAccountStorage(database).restoreClaim(
                    UnifiedSnapshotCodec.decode(download.getString("payload")),
                    requireNotNull(unifiedInstallation),
                )
            } else restoreLegacy(AccountSnapshot.decode(download.getString("payload")))
            update(
                ContentValues().apply {
                    put("server_revision", download.getLong("revision"))
                    // current.local was read before the restore, and muting kept it unchanged, so
                    // this marks the device as fully in step with the server.
                    put("acknowledged", current.local)
                    put("saved_at", download.getLong("saved_at"))
                },
            )
        }
        // Runs whether or not a payload was downloaded, ending every claim unmuted, unlocked and
        // with no stored claim.
        update(
            ContentValues().apply {
                put("muted", 0); put("locked", 0); putNull("claim")
            },
        )
    }

    /**
     * insertOrThrow makes a duplicate id abort the whole claim transaction instead of overwriting
     * a row.
     */
    private fun restoreLegacy(data: ProductSnapshot) {
        val writable = database.writableDatabase
        database.saveConfig(requireNotNull(data.config))
        data.dayBook?.let(database::writeDayBook)
        data.shifts.forEach { shift -> writable.insertOrThrow("shifts", null, ContentValues().apply {
            put("id", shift.id)
            put("started", shift.startedAt)
            put("active", if (shift.endedAt == null) 1 else 0)
            put("payload", ProductCodec.encodeShift(shift))
        }) }
        data.categories.forEach { category -> writable.insertOrThrow("categories", null, ContentValues().apply {
            put("id", category.id)
            put("name", category.name)
            put("name_key", ExpenseCategories.key(category.name))
            put("hidden", if (category.hidden) 1 else 0)
            put("rules", RecurringCosts.encode(category.rules))
        }) }
        data.orders.forEach { entry -> writable.insertOrThrow("orders", null, ContentValues().apply {
            put("id", entry.incoming.id)
            put("incoming", OrderCodec.encode(entry.incoming))
            put("accepted", entry.accepted?.let(OrderCodec::encode))
            put("shift_id", entry.shiftId)
            put("energy_prices", entry.energyPrices?.encode())
            put("manual_assignment", if (entry.manualAssignment) 1 else 0)
        }) }
        data.outside.forEach { entry -> writable.insertOrThrow("outside_operations", null, ContentValues().apply {
            put("id", entry.incoming.id)
            put("payload", OutsideOperations.encode(entry))
        }) }
    }

    /**
     * Returns the request to upload, or null when nothing is left to send. The new request is
     * stored before it is returned, so a retry resends the same request_id.
     */
    fun pending(user: String): JSONObject? = transaction {
        val current = state()
        require(current.owner == user && !current.locked && current.claim == null)
        val accountingPolicy = AccountSyncAccounting(database).policy(user)
        require(accountingPolicy == null || !accountingPolicy.required)
        // A stored request is revalidated and reused even if more local writes happened since it
        // was built.
        if (current.pending != null) {
            return@transaction JSONObject(current.pending).also {
                validate(it.getString("payload"))
            }
        }
        require(!isUnified() || unifiedInstallation != null)
        // acknowledged starts at -1 and local at 0, so a fresh row never counts as in step; the
        // hasData check keeps an empty database from uploading.
        if (current.local == current.acknowledged || !hasData()) return@transaction null
        val payload = if (isUnified()) {
            requireNotNull(UnifiedAccountStorage(database).read()).json
        } else AccountSnapshot.encode(database.load())
        JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("base_revision", current.server)
            .put("generation", current.generation)
            .put("schema_version", 1)
            .put("payload", payload)
            .put("local_revision", current.local)
            .also { update(ContentValues().apply { put("pending", it.toString()) }) }
    }

    /**
     * The request must match the stored pending text exactly, so only the request pending handed
     * out can be acknowledged.
     */
    fun acknowledge(user: String, request: JSONObject, response: JSONObject) = transaction {
        val current = state()
        require(
            current.owner == user &&
                current.pending == request.toString() &&
                current.generation == response.getLong("generation") &&
                AccountSnapshot.digest(request.getString("payload")) == response.getString("digest"),
        )
        update(
            ContentValues().apply {
                put("server_revision", response.getLong("revision"))
                put("acknowledged", request.getLong("local_revision"))
                put("saved_at", response.getLong("saved_at"))
                putNull("pending")
            },
        )
    }

    /**
     * Reuses a saved claim only if it is an accounting claim, not yet claimed, and still aimed at
     * the same remote revision and generation; otherwise a new one replaces whatever claim was
     * stored.
     */
    fun claimAccounting(user: String, remote: JSONObject): JSONObject = transaction {
        val current = state()
        require(current.owner == null || current.owner == user)
        current.claim?.let(::JSONObject)?.takeIf {
            it.optBoolean("accounting") &&
                !it.optBoolean("claimed") &&
                it.optLong("expected_revision", -1L) == remote.getLong("revision") &&
                it.optLong("expected_generation", -1L) == remote.getLong("generation")
        }?.let { return@transaction it }
        JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("expected_revision", remote.getLong("revision"))
            .put("expected_generation", remote.getLong("generation"))
            .put("snapshot_version", 11)
            .put("download", true)
            .put("accounting", true)
            .also {
                update(ContentValues().apply { put("owner", user); put("claim", it.toString()); put("locked", 1) })
            }
    }

    /**
     * expected is a State captured by the caller; any change to the row since then fails the first
     * require.
     */
    internal fun acceptAccounting(
        user: String,
        response: JSONObject,
        expected: State,
        backup: (String, String) -> Unit,
    ): AccountSyncAccounting = transaction {
        // State is a data class, so this compares every field, including the full pending text.
        require(state() == expected && (expected.owner == null || expected.owner == user))
        require(
            response.getBoolean("can_write") &&
                response.getInt("schema_version") == 1 &&
                response.getLong("generation") > 0 &&
                response.getLong("revision") > 0,
        )
        val policy = AccountingPolicy.decode(response)
        require(policy.status == "active")
        require(AccountSnapshot.digest(response.getString("payload")) == response.getString("digest"))
        val snapshot = UnifiedSnapshotCodec.decode(response.getString("payload"))
        require(
            snapshot.version == 11 &&
                snapshot.toJson().getJSONObject("dayBook").getJSONObject("origin")
                    .number("activatedAt") == policy.startedAt,
        )
        // backup is passed through to replaceForStart.
        UnifiedAccountStorage(database).replaceForStart(snapshot, expected, requireNotNull(unifiedInstallation), backup)
        FleetSyncFeed.clear(database)
        update(
            ContentValues().apply {
                put("owner", user)
                put("generation", response.getLong("generation"))
                put("server_revision", response.getLong("revision"))
                // state() is read again after the replace so that acknowledged equals whatever
                // local the replacement left.
                put("acknowledged", state().local)
                put("saved_at", response.getLong("saved_at"))
                put("locked", 0)
                putNull("pending")
                putNull("claim")
            },
        )
        AccountSyncAccounting(database).also {
            it.remember(user, policy)
            it.complete(user)
        }
    }

    companion object {
        /**
         * These tables get triggers when the schema is first created; day, unified and archive
         * triggers can also be added later through the helpers below.
         */
        private val tables = listOf(
            "profile", "shifts", "orders", "categories",
            "outside_operations", "day_accounting",
        ) + UnifiedStorageSchema.syncedTables

        /**
         * The CHECK(id=1) constraint and this single insert keep exactly one row, which every
         * update and query here addresses by id=1.
         */
        fun create(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE account_sync (id INTEGER PRIMARY KEY CHECK(id=1), " +
                    "owner TEXT, generation INTEGER NOT NULL DEFAULT 0, " +
                    "server_revision INTEGER NOT NULL DEFAULT 0, " +
                    "local_revision INTEGER NOT NULL DEFAULT 0, " +
                    "acknowledged INTEGER NOT NULL DEFAULT -1, " +
                    "saved_at INTEGER NOT NULL DEFAULT 0, " +
                    "locked INTEGER NOT NULL DEFAULT 0, muted INTEGER NOT NULL DEFAULT 0, pending TEXT, claim TEXT)",
            )
            db.execSQL("INSERT INTO account_sync(id) VALUES (1)")
            tables.forEach { createTriggers(db, it) }
        }

        fun createDayTrigger(db: SQLiteDatabase) = createTriggers(db, "day_accounting")
        fun createUnifiedTriggers(db: SQLiteDatabase) =
            UnifiedStorageSchema.syncedTables.forEach { createTriggers(db, it) }
        fun createArchiveTrigger(db: SQLiteDatabase) = createTriggers(db, "legacy_archive")

        /**
         * Each trigger fires before the write and only while muted is 0. If the row is locked it
         * aborts the statement with the given message; otherwise it adds one to local_revision for
         * each affected row.
         */
        private fun createTriggers(db: SQLiteDatabase, table: String) {
            listOf("INSERT", "UPDATE", "DELETE").forEach {
                db.execSQL(
                    "CREATE TRIGGER sync_${table}_$it BEFORE $it ON $table " +
                        "WHEN (SELECT muted FROM account_sync WHERE id=1)=0 BEGIN " +
                        "SELECT CASE WHEN (SELECT locked FROM account_sync WHERE id=1)=1 " +
                        "THEN RAISE(ABORT,'История доступна только для просмотра') END; " +
                        "UPDATE account_sync SET local_revision=local_revision+1 WHERE id=1; END",
                )
            }
        }
    }
}
