/*
 * Keeps one unified accounting snapshot spread over several SQLite tables and rebuilds it on read,
 * guarding each change with account-sync state checks and revision continuity rules. Reading
 * builds a JSON root from the table rows, checks the indexed columns against the payloads, and
 * passes the text through UnifiedSnapshotCodec. Writing deletes every document table and reinserts
 * all of them from the snapshot's JSON. Public methods run inside sync.transaction, or require an
 * already open transaction, and those that change data first check the sync state. Waiting shift
 * actions are gated per installation in shift_restore_checks, where a pending, keep or cancel
 * decision decides whether an action may later be applied.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class UnifiedAccountStorage(private val database: ProductDatabase) {
    /**
     * Result of readForActions: the snapshot, the sync state it was read under (for use as the
     * expected state in later writes) and the ids of waiting actions whose decision for this
     * installation is keep.
     */
    data class ActionRead(
        val value: UnifiedSnapshot,
        val expected: AccountSyncStore.State,
        val executableWaiting: Set<String>,
    )

    private val sync = AccountSyncStore(database)

    /**
     * Fetched from the helper on every access rather than cached.
     */
    private val db: SQLiteDatabase
        get() = database.writableDatabase

    private fun readInside(): UnifiedSnapshot? {
        // singleOrNull yields null both for an empty table and for more than one row, so a
        // duplicated day row counts as no document.
        val day = rows("day_accounting").singleOrNull()?.let { json("day_accounting", "payload", it) }
        if (day == null || !day.has("version")) {
            // A day row without a version is only acceptable when no schema metadata exists; if
            // metadata is present, the storage counts as broken rather than empty.
            check(!UnifiedStorageSchema.hasMetadata(db)) { "Incomplete accounting document" }
            return null
        }
        val legacy = rows("legacy_archive").singleOrNull()?.let {
            requireNotNull(
                json(
                    "legacy_archive",
                    "payload",
                    it
                )
            )
        }
        // Version comes from the stored shape. For example, a legacy archive row gives 9 whatever
        // the origin, and without one an origin kind of explicit_start gives 11, fleet_history
        // gives 10 and anything else gives 8.
        val version = when {
            legacy != null -> 9
            day.getJSONObject("origin").string("kind") == "explicit_start" -> 11
            day.getJSONObject("origin").string("kind") == "fleet_history" -> 10
            else -> 8
        }
        val result = JSONObject()
            .put("version", version)
            .put(
                "dayBook",
                day
            )
            .put(
                "config", json(
                    "profile", "payload", rows("profile").single()
                )
            )
        if (legacy != null) result.put("legacyArchive", legacy)
        listOf(
            "shifts" to "shifts",
            "outside" to "outside_operations",
            "shiftActions" to "shift_actions",
            "timeEvidence" to "time_evidence",
            "shiftProposals" to "shift_proposals",
        ).forEach { (field, table) ->
            result.put(
                field,
                JSONArray(rows(table).map { indexedPayload(table, it) })
            )
        }
        result.put("orders", JSONArray(rows("orders").map { row ->
            val incoming = requireNotNull(json("orders", "incoming", row))
            // The id column is an index over the incoming payload, so a mismatch means the row is
            // inconsistent and reading fails.
            require(incoming.id("id") == cell("orders", "id", row))
            JSONObject().put("incoming", incoming)
                .put("accepted", json("orders", "accepted", row) ?: JSONObject.NULL)
                .put("financialContext",
                json("orders", "financial_context", row) ?: JSONObject.NULL)
                .put("shiftId", cell("orders", "shift_id", row) ?: JSONObject.NULL)
                .put("energyPrices",
                cell("orders", "energy_prices", row) ?: JSONObject.NULL)
                .put("manualAssignment", booleanCell("orders", "manual_assignment", row))
        }))
        result.put("categories", JSONArray(rows("categories").map { row ->
            JSONObject().put("id", cell("categories", "id", row))
                .put("name", cell("categories", "name", row))
                .put("hidden", booleanCell("categories", "hidden", row))
                .put(
                    "rules",
                    JSONArray(requireNotNull(cell("categories", "rules", row))),
                )
        }))
        // Decoding the assembled text validates the whole document, not just the per-table pieces.
        return UnifiedSnapshotCodec.decode(result.toString())
    }

    fun read(): UnifiedSnapshot? = sync.transaction { readInside() }

    /**
     * Also returns true when only schema metadata is present, which is the case where readInside
     * throws instead of returning null.
     */
    fun hasDocument(): Boolean = sync.transaction { rows("day_accounting").singleOrNull()?.let {
        json(
            "day_accounting", "payload", it
        )
    }?.has("version") == true || UnifiedStorageSchema.hasMetadata(db) }

    // Replaces the stored document with a version 11 snapshot while sync is muted; the previous
    // document is handed to the backup callback first.
    fun replaceForStart(
        value: UnifiedSnapshot, expected: AccountSyncStore.State, installationId: String,
        backup: (String, String) -> Unit
    ) {
        // Does not open its own transaction; the caller must already hold one.
        require(db.inTransaction())
        installation(installationId)
        // Full equality with the expected state, which is stricter than the field checks in writer
        // and does not require an unlocked, unmuted account.
        require(sync.state() == expected)
        val next = UnifiedSnapshotCodec.decode(value.json)
        require(next.version == 11)
        val old = readInside()
        if (old != null) {
            // Only explicit-start continuity is checked here, not the full revision rules that
            // save applies.
            UnifiedExplicitStart.continuity(old.toJson(), next.toJson())
        }
        // An identical snapshot leaves everything, including drafts and the backup, untouched.
        if (old == next) return
        val exportable = old?.json
            ?: database.load().takeIf { it.config != null }?.let(AccountSnapshot::encode)
        if (exportable != null) {
            // The backup bundle wraps the snapshot with the drafts and notices tables as id and
            // payload pairs. Those rows are deleted below, so this is their only copy.
            val core = JSONObject().put("version", 1).put("snapshot", JSONObject(exportable))
            listOf("drafts", "notices").forEach { table ->
                core.put(
                    table,
                    JSONArray(rows(table).map { row ->
                        JSONObject().put("id", cell(table, "id", row))
                            .put("payload", cell(table, "payload", row))
                    })
                )
            }
            val data = core.toString()
            backup(data, AccountSnapshot.digest(data))
        }
        // The current muted flag is saved so that the finally block restores it exactly, whether
        // it was 0 or 1.
        val previousMuted = db.rawQuery("SELECT muted FROM account_sync WHERE id=1", null).use {
            check(it.moveToFirst())
            it.getInt(0)
        }
        db.execSQL("UPDATE account_sync SET muted=1 WHERE id=1")
        try {
            listOf(
                "drafts",
                "notices",
                "fleet_shift_hint",
                "shift_restore_checks",
            ).forEach { db.delete(it, null, null) }
            write(next.toJson())
            // Every waiting action in the new document starts with a pending decision, so none can
            // run until it is explicitly kept.
            next.toJson().rows("shiftActions").filter { it.string("state") == "waiting" }
                .forEach { insert("shift_restore_checks", ContentValues().apply {
                    put("action_id", it.id("id"))
                    put("installation_id", installationId)
                    put("decision", "pending")
                }) }
            // Any failure while clearing the display cache is swallowed so it cannot abort the
            // replacement.
            runCatching { database.displayCache.clear() }
        } finally {
            db.execSQL("UPDATE account_sync SET muted=? WHERE id=1", arrayOf(previousMuted))
        }
    }

    // Only allowed for a locked, claimed and muted account whose tables are all empty.
    fun restoreClaim(value: UnifiedSnapshot, installationId: String) {
        // Unlike save, there is no writer check here, because the account is required to be
        // locked.
        installation(installationId)
        require(db.inTransaction())
        val state = sync.state()
        // Any unmet condition falls through to the IllegalArgumentException at the end of the
        // method.
        if (state.owner != null && state.locked && state.pending == null) {
            val claim = requireNotNull(state.claim)
            if (JSONObject(claim).optBoolean("claimed")) {
                db.rawQuery("SELECT muted FROM account_sync WHERE id=1", null).use {
                    require(it.moveToFirst() && it.getInt(0) == 1)
                }
                // Cleared before the emptiness check, so leftover fleet feed data does not block
                // the restore.
                FleetSyncFeed.clear(database)
                (listOf(
                    "profile",
                    "shifts",
                    "orders",
                    "categories",
                    "outside_operations",
                    "day_accounting",
                    "drafts",
                    "notices",
                    "shift_restore_checks",
                ) + UnifiedStorageSchema.syncedTables).forEach { require(rows(it).isEmpty()) }
                // Decoding and re-encoding through the codec normalizes the input before it is
                // written.
                val next = UnifiedSnapshotCodec.decode(value.json).toJson()
                write(next)
                next.rows("shiftActions").filter { it.string("state") == "waiting" }
                    .forEach { insert("shift_restore_checks", ContentValues().apply {
                        put("action_id", it.id("id"))
                        put("installation_id", installationId)
                        put("decision", "pending")
                    }) }
                return
            }
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    fun save(
        value: UnifiedSnapshot,
        expected: AccountSyncStore.State,
        installationId: String,
        restored: Boolean = false,
    ) {
        // Decoded before the transaction opens, so malformed input fails without touching the
        // database.
        val next = UnifiedSnapshotCodec.decode(value.json)
        val nextJson = next.toJson()
        installation(installationId)
        sync.transaction {
            // The caller's state must match in owner, generation and local, and the account must
            // be unlocked, unclaimed and unmuted.
            writer(expected)
            val old = readInside()
            val oldJson = old?.toJson()
            // A first save requires empty tables and no pending sync, so it cannot silently
            // overwrite data left without a day row.
            if (old == null) {
                require(sync.state().pending == null)
                FleetSyncFeed.clear(database)
                listOf(
                    "profile",
                    "shifts",
                    "orders",
                    "outside_operations",
                    "day_accounting",
                    "categories",
                    "drafts",
                    "notices",
                ).forEach { require(rows(it).isEmpty()) }
            } else {
                // restored is accepted only for a first save; over an existing document it always
                // fails.
                require(!restored)
                continuity(requireNotNull(oldJson), nextJson, installationId)
            }
            // Skipping an identical snapshot avoids needlessly deleting and reinserting every
            // table.
            if (old != next) write(nextJson)
            val known = oldJson?.rows("shiftActions")?.map { it.id("id") }?.toSet() ?: emptySet()
            // New waiting actions are executable right away; known or restored ones need a decision.
            nextJson.rows("shiftActions").filter { it.string("state") == "waiting" }.forEach { action ->
                val decision = if (!restored && !known.contains(action.id("id"))) "keep" else "pending"
                // gate ignores conflicts, so an action that already has a row keeps its recorded
                // decision. For example, with A known and B new and restored false, B gets keep
                // while A keeps whatever it had.
                gate(action.id("id"), installationId, decision)
            }
        }
    }

    fun activateDayV1(
        expected: AccountSyncStore.State, installationId: String, now: Long,
        backup: (String, String) -> Unit,
    ): UnifiedSnapshot = sync.transaction {
        installation(installationId)
        writer(expected)
        // Idempotent: if a unified document already exists it is returned as is, with no backup
        // and no new write.
        readInside()?.let { return@transaction it }
        require(sync.state().pending == null)
        val old = database.load()
        // Activation needs a day book in the older storage.
        require(old.dayBook != null)
        val encoded = AccountSnapshot.encode(old)
        val next = UnifiedActivation.dayV1(old, now)
        // The backup callback runs before write, so a throwing callback stops activation before
        // any table is replaced.
        backup(
            encoded,
            AccountSnapshot.digest(encoded)
        )
        write(next.toJson())
        next
    }

    fun activateFleetHistory(
        expected: AccountSyncStore.State, installationId: String, binding: String, now: Long,
        backup: (String, String) -> Unit
    ): UnifiedSnapshot = sync.transaction {
        installation(installationId)
        writer(expected)
        // Unlike activateDayV1, an existing document is an error here rather than a result.
        require(readInside() == null)
        require(sync.state().pending == null)
        val old = database.load()
        val next = UnifiedFleetHistory.prepare(old, binding, now)
        val encoded = AccountSnapshot.encode(old)
        backup(
            encoded,
            AccountSnapshot.digest(encoded)
        )
        write(next.toJson())
        next
    }

    fun activateLegacy(
        expected: AccountSyncStore.State,
        installationId: String,
        terms: DayTerms, command: UnifiedShiftCommand, binding: String?,
        apiConnected: Boolean = binding != null, refine: (UnifiedSnapshot) -> UnifiedSnapshot = { it },
        backup: (String, String) -> Unit
    ): UnifiedSnapshot = sync.transaction {
        installation(installationId)
        writer(expected)
        require(readInside() == null)
        require(sync.state().pending == null)
        // Only a bare start command is accepted: no current order, evidence or proposal.
        require(command.kind == "start" && command.currentOrderId == null &&
                command.evidenceIds.isEmpty() &&
                command.proposalId == null)
        val old = database.load()
        val original = UnifiedLegacy.prepare(
            old, terms, command.confirmedAt, binding, apiConnected,
        )
        val confirmed = UnifiedShiftActions.confirm(
            original,
            command,
            command.confirmedAt,
        )
        // A start that conflicts with the prepared document is rejected instead of being written
        // with conflicts.
        require(confirmed.conflicts.isEmpty())
        val next = refine(confirmed.value)
        // The refine hook may adjust the confirmed snapshot only in ways that legacy continuity
        // allows.
        UnifiedLegacy.continuity(confirmed.value.toJson(), next.toJson())
        val encoded = AccountSnapshot.encode(old)
        backup(encoded, AccountSnapshot.digest(encoded))
        write(next.toJson())
        // Runs after the document is written; it saves a null draft under the start key.
        database.saveDraft("start", null)
        next
    }

    fun restoreDecision(actionId: String, installationId: String): String? =
        sync.transaction {
            installation(installationId)
            // Returns null when there is no document, when the id matches no action or more than
            // one, or when the action is no longer waiting.
            readInside()?.toJson()?.rows("shiftActions")
                ?.singleOrNull { it.id("id") == actionId }
                ?.let { action -> if (action.string("state") == "waiting") waitingDecision(actionId, installationId) else null }
        }

    private fun waitingDecision(actionId: String, installationId: String): String {
        check(db.inTransaction())
        // Stores a pending decision unless one is already recorded.
        gate(actionId, installationId, "pending")
        // The gate above guarantees a row exists, so this lookup always finds one.
        return db.rawQuery(
            "SELECT decision FROM shift_restore_checks WHERE action_id=? AND installation_id=?",
            arrayOf(actionId, installationId),
        ).use { check(it.moveToFirst()); it.getString(0) }
    }

    fun decideRestore(
        actionId: String,
        installationId: String,
        decision: String,
        expected: AccountSyncStore.State,
        now: Long,
    ) = sync.transaction {
        writer(expected)
        // pending is not a valid target; decisions only move away from it.
        require(decision in listOf("keep", "cancel"))
        val current = restoreDecision(actionId, installationId)
        // Repeating the current decision, or deciding on an action that is not waiting, does
        // nothing.
        if (current == null || current == decision) return@transaction
        require(current == "pending")
        if (decision == "cancel") {
            val snapshot = requireNotNull(readInside()).toJson()
            val action = snapshot.rows("shiftActions").single { it.id("id") == actionId }
            // Cancelling bumps the revision by one (for example 4 to 5), which keeps the change
            // acceptable to continuityVersioned in a later save.
            action.put("state", "cancelled").put("cancelledAt", now)
                .put("revision", action.number("revision") + 1)
            // Round-tripping through the codec validates the edited document before it replaces
            // the stored one.
            write(UnifiedSnapshotCodec.decode(snapshot.toString()).toJson())
        }
        // Exactly one gate row must change; restoreDecision created it if it was missing.
        check(db.update("shift_restore_checks", ContentValues().apply {
            put("decision", decision)
        }, "action_id=? AND installation_id=?", arrayOf(actionId, installationId)) == 1)
    }

    fun readForActions(installationId: String): ActionRead? = sync.transaction {
        installation(installationId)
        val value = readInside() ?: return@transaction null
        // waitingDecision inserts a pending row for any waiting action without one, so this read
        // also writes and needs a writable account.
        val waiting = value.toJson().rows("shiftActions").filter { it.string("state") == "waiting" }
            .mapNotNull { action -> action.id("id")
                .takeIf { waitingDecision(it, installationId) == "keep" } }
            .toSet()
        ActionRead(
            value,
            sync.state(),
            waiting,
        ).also { writer(it.expected) }
    }

    private fun write(root: JSONObject) {
        // All document tables are cleared first, so the stored rows always match the snapshot
        // exactly, with nothing merged.
        listOf(
            "profile",
            "shifts",
            "orders",
            "categories",
            "outside_operations",
            "day_accounting",
        ).plus(UnifiedStorageSchema.syncedTables)
            .forEach { db.delete(it, null, null) }
        insert("profile", ContentValues().apply {
            put("id", 1)
            put("payload", root.getJSONObject("config").toString())
        })
        insert("day_accounting", ContentValues().apply {
            put("id", 1)
            put("payload", root.getJSONObject("dayBook").toString())
        })
        // legacy_archive is inserted only when the snapshot carries one; it is not in the delete
        // list above.
        root.optJSONObject("legacyArchive")?.let { legacy ->
            insert("legacy_archive", ContentValues().apply {
                put("id", 1)
                put("payload", legacy.toString())
            })
        }
        root.rows("shifts").forEach {
            insert("shifts", ContentValues().apply {
                put("id", it.id("id"))
                put("started", it.number("startedAt"))
                // active is 1 while endedAt is null. indexedPayload checks the same rule on read.
                put("active", if (it.isNull("endedAt")) 1 else 0)
                put("payload", it.toString())
            })
        }
        root.rows("categories").forEach {
            insert("categories", ContentValues().apply {
                put("id", it.id("id"))
                put("name", it.string("name"))
                // The name_key column is derived from the name through ExpenseCategories.key.
                put("name_key", ExpenseCategories.key(it.string("name")))
                put("hidden", if (it.flag("hidden")) 1 else 0)
                put("rules", it.getJSONArray("rules").toString())
            })
        }
        root.rows("orders").forEach {
            insert("orders", ContentValues().apply {
                val incoming = it.getJSONObject("incoming")
                // Orders are keyed by the id inside their incoming payload; insertOrThrow rejects
                // duplicate order ids.
                put("id", incoming.id("id"))
                put("incoming", it.getJSONObject("incoming").toString())
                put("accepted", it.optionalJson("accepted"))
                put("financial_context",
                    it.optionalJson("financialContext"))
                put("shift_id", it.optionalId("shiftId"))
                put("energy_prices",
                    if (it.isNull("energyPrices")) null else it.string("energyPrices"))
                put("manual_assignment", if (it.flag("manualAssignment")) 1 else 0)
            })
        }
        root.rows("outside").forEach { operation ->
            insert("outside_operations", ContentValues().apply {
                val incoming = operation.getJSONObject("incoming")
                put("id", incoming.id("id"))
                put("payload", operation.toString())
            })
        }
        listOf(
            "shiftActions" to "shift_actions",
            "timeEvidence" to "time_evidence",
            "shiftProposals" to "shift_proposals",
        ).forEach { (field, table) -> root.rows(field).forEach { row ->
            insert(table, ContentValues().apply {
                put("id", row.id("id"))
                put("payload", row.toString())
                // Only these tables carry extra indexed columns, and their values must agree with
                // the checks in indexedPayload.
                if (field == "shiftActions") {
                    put("shift_id", row.id("shiftId"))
                    put("kind", row.string("kind"))
                    put("state", row.string("state"))
                }
                if (field == "timeEvidence") put("revision", row.number("revision"))
            })
        } }
    }

    private fun gate(
        action: String, installation: String, decision: String,
    ) {
        // Checks the current state against itself, so it only requires an unlocked, unclaimed,
        // unmuted account with an owner, whoever the caller expected.
        writer(sync.state())
        // CONFLICT_IGNORE leaves an existing decision in place, so this only ever sets the first
        // decision.
        db.insertWithOnConflict("shift_restore_checks", null, ContentValues().apply {
            put("action_id", action)
            put("installation_id", installation)
            put("decision", decision)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun installation(id: String) {
        // The result is discarded; this is called only to make whatever id() raises on the
        // installation id fail before any work.
        JSONObject().put("id", id).id("id")
    }

    private fun writer(expected: AccountSyncStore.State) {
        val current = sync.state()
        // The pending field is not compared, so methods that care about it check it on their own.
        require(
            current.owner != null &&
                current.owner == expected.owner &&
                current.generation == expected.generation &&
                current.local==expected.local &&
                !current.locked &&
                current.claim == null,
        )
        // A muted account, for example during replaceForStart, cannot be written through this
        // path.
        db.rawQuery("SELECT muted FROM account_sync WHERE id=1", null).use {
            check(it.moveToFirst() && it.getInt(0) == 0)
        }
    }

    private fun continuity(old: JSONObject, obj: JSONObject, installationId: String) {
        UnifiedExplicitStart.continuity(old, obj)
        UnifiedLegacy.continuity(old, obj)
        // Each revision may only grow, and an unchanged revision means unchanged content. For
        // example, old 3 with new 3 must be identical, new 4 passes, and new 2 fails.
        continuityVersioned(old.getJSONObject("dayBook"),
            obj.getJSONObject("dayBook"), "revision")
        val records = obj.getJSONObject("dayBook").rows("records").associateBy { it.string("day") }
        // Day records are matched by day; records that disappear are not checked.
        old.getJSONObject("dayBook").rows("records").forEach { existing ->
            records[existing.string("day")]?.let { continuityVersioned(existing, it, "revision") }
        }
        val shifts = obj.rows("shifts").associateBy { it.id("id") }
        old.rows("shifts").forEach { existing ->
            shifts[existing.id("id")]?.let {
                continuityVersioned(
                    existing.continuityTime(), it.continuityTime(), "timeRevision")
            } ?: require(!existing.isNull("endedAt"))
        }
        old.rows("shiftActions").forEach { existing ->
            val current = obj.rows("shiftActions").single { it.id("id") == existing.id("id") }
            continuityVersioned(existing, current, "revision")
            // Only a waiting action may change state; any other state is final.
            require(existing.string("state") == "waiting" ||
                    existing.string("state") == current.string("state"))
            // A waiting action may become applied only after this installation recorded keep for
            // it.
            if (existing.string("state")=="waiting" && current.string("state")=="applied"){
                db.rawQuery(
                    "SELECT decision FROM shift_restore_checks " +
                            "WHERE action_id=? AND installation_id=?",
                    arrayOf(existing.id("id"), installationId),
                ).use{require(it.moveToFirst()&&it.getString(0)=="keep")}
            }
            listOf("kind", "shiftId", "pauseId", "confirmedAt", "proposalId").forEach {
                require(existing.get(it) == current.get(it))
            }
        }
        // Time evidence is append-only: each old entry must reappear unchanged somewhere in the
        // new list.
        old.rows("timeEvidence").forEach { existing ->
            require(obj.rows("timeEvidence").any { StorageJson.canonical(it) == StorageJson.canonical(existing) })
        }
        old.rows("shiftProposals").forEach { existing ->
            val current = obj.rows("shiftProposals").single { it.id("id") == existing.id("id") }
            // Proposals are frozen once their disposition leaves pending.
            require(
                existing.string("disposition") == "pending" ||
                        StorageJson.canonical(existing) == StorageJson.canonical(current),
            )
        }
    }

    private fun continuityVersioned(old: JSONObject, obj: JSONObject, field: String) {
        require(obj.number(field) >= old.number(field))
        require(old.number(field) != obj.number(field) ||
                StorageJson.canonical(old) == StorageJson.canonical(obj))
    }

    /**
     * Projects a shift onto its time fields, so edits elsewhere in the shift do not count against
     * timeRevision.
     */
    private fun JSONObject.continuityTime() = JSONObject().apply {
        listOf("timeRevision", "startedAt", "endedAt", "pauses", "boundaries")
            .forEach { put(it, this@continuityTime.get(it)) }
    }

    private fun indexedPayload(table: String, row: Long): JSONObject {
        val value = requireNotNull(json(table, "payload", row))
        // Picks the index columns that write stores for each table; the other tables only index
        // id.
        val fields = when(table){
            "shifts"->"id,started,active"
            "time_evidence"->"id,revision"
            "shift_actions"->"id,shift_id,kind,state"
            else->"id"
        }
        db.rawQuery("SELECT $fields FROM $table WHERE rowid=?", arrayOf(row.toString())).use {
            check(it.moveToFirst())
            // Outside operations are keyed by the id inside their incoming payload, as in write.
            val expectedId=if(table=="outside_operations"){
                value.getJSONObject("incoming").id("id")
            }else value.id("id")
            require(it.getString(0)==expectedId)
            when(table){
                "shifts"->require(it.getString(1)==value.number("startedAt").toString()&&it.getString(2)==if(value.isNull("endedAt"))"1"else"0")
                "time_evidence"->require(it.getString(1)==value.number("revision").toString())
                "shift_actions"->require(it.getString(1)==value.id("shiftId")&&it.getString(2)==value.string("kind")&&it.getString(3)==value.string("state"))
            }
        }
        return value
    }
    private fun insert(table: String, row: ContentValues) {
        db.insertOrThrow(table, null, row)
    }

    private fun json(table: String, column: String, row: Long) = cell(table, column, row)?.let(StorageJson::parse)
    private fun JSONObject.optionalJson(name: String) = if (isNull(name)) null else getJSONObject(name).toString()
    /**
     * Only the exact text 0 or 1 is accepted; null or any other value fails the requirement.
     */
    private fun booleanCell(table: String, column: String, row: Long) = cell(table, column, row)
        .also { require(it == "0" || it == "1") } == "1"

    private fun rows(table: String): List<Long> {
        db.rawQuery("SELECT rowid FROM $table ORDER BY rowid", null).use {
            // Tables with more than 20000 rows are refused before any row is read.
            require(it.count <= 20_000)
            return buildList { while (it.moveToNext()) add(it.getLong(0)) }
        }
    }

    private fun cell(table: String, column: String, row: Long): String? {
        // Reads the value in chunks of 100000 characters; longer than 8388608 characters is rejected.
        db.rawQuery(
            "SELECT length($column),substr($column,1,100000) FROM $table WHERE rowid=?",
            arrayOf(row.toString())
        ).use { cursor ->
            check(cursor.moveToFirst())
            // A SQL NULL gives null, which lets callers tell an absent value from an empty one.
            if (cursor.isNull(0)) return null
            val length = cursor.getInt(0)
            require(length <= 8_388_608)
            if (length <= 100_000) return cursor.getString(1)
            val builder = StringBuilder(cursor.getString(1))
            // SQLite substr is 1-based. For a length of 250000, the first query returned
            // 1..100000, then the loop reads from 100001 and 200001, and stops at 300001.
            var offset = 100_001
            while (offset <= length) {
                db.rawQuery(
                    "SELECT substr($column,?,100000) FROM $table WHERE rowid=?",
                    arrayOf(offset.toString(), row.toString()),
                ).use { part ->
                    check(part.moveToFirst())
                    builder.append(part.getString(0))
                }
                offset += 100_000
            }
            return builder.toString()
        }
    }

}
