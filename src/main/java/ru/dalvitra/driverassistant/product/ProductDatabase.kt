/*
 * Stores a driver's accounting in SQLite, with one table per kind of record: the profile and the
 * day book each hold a single row, next to shifts, orders, drafts, expense categories, notices and
 * outside operations, while other stores create their own tables here too. Reads go through
 * load(), which rebuilds a whole ProductSnapshot from every table. Most writes open a transaction,
 * load, let a domain helper compute a new snapshot, and then persistOrders writes back only the
 * rows that differ. Once a day book exists, the shift-level write paths refuse to run and the
 * day-accounting methods, running inside AccountSyncStore transactions, write the rows directly.
 * Helpers such as updateShift call load() again inside the caller's transaction, so they see its
 * uncommitted writes.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.time.LocalDate

/**
 * Opens the file named by name, DB_NAME by default, at schema VERSION. A different name gives a
 * separate database and a display cache built with that same name.
 */
class ProductDatabase(context: Context, name: String = DB_NAME) :
    SQLiteOpenHelper(context, name, null, VERSION) {
    /**
     * Built from the application context and the same database name. loadForUi attaches its
     * results to this cache, and close() shuts the cache down.
     */
    internal val displayCache = FleetDisplayCache(context.applicationContext, name)

    /**
     * Closes the display cache first, then the SQLite helper.
     */
    override fun close() {
        displayCache.close()
        super.close()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // CHECK(id=1) allows only one profile row, and saveConfig replaces it in place.
        db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY CHECK(id=1), payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE shifts (id TEXT PRIMARY KEY, started INTEGER NOT NULL, active INTEGER NOT NULL, payload TEXT NOT NULL)")
        // This partial unique index allows any number of rows with active=0 but at most one with
        // active=1. A second open shift (endedAt null) therefore makes the insert or update fail,
        // and activeShift depends on this when it reads only the first row.
        db.execSQL("CREATE UNIQUE INDEX one_active_shift ON shifts(active) WHERE active=1")
        // These helpers are shared with onUpgrade, which calls the same ones in its
        // version-guarded steps.
        createOrders(db)
        createDrafts(db)
        createCategories(db)
        createNotices(db)
        createOutside(db)
        createDayBook(db)
        UnifiedStorageSchema.create(db)
        UnifiedStorageSchema.createArchive(db)
        AccountSyncStore.create(db)
        AccountSyncAccounting.create(db)
        FleetShiftStore.create(db)
    }

    /**
     * incoming is required; accepted and shift_id stay NULL until an order is accepted or
     * assigned. manual_assignment holds 0 or 1.
     */
    private fun createOrders(db: SQLiteDatabase) { db.execSQL("CREATE TABLE orders (id TEXT PRIMARY KEY, incoming TEXT NOT NULL, accepted TEXT, shift_id TEXT, energy_prices TEXT, manual_assignment INTEGER NOT NULL DEFAULT 0)") }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only upgrades from 1..14 to VERSION are accepted. Any other pair throws
        // IllegalStateException, which aborts the open.
        check(oldVersion in 1 until VERSION && newVersion == VERSION) { "Неизвестная версия базы" }
        // From 14 only the AccountSyncAccounting tables are created and every step below is
        // skipped. All older versions run the cumulative steps, each guarded by the range of
        // versions it applies to.
        if (oldVersion == 14) { AccountSyncAccounting.create(db); return }
        if (oldVersion == 1) {
            createOrders(db)
            // Version 1 kept trips inside shift payloads. Each trip becomes an order row with the
            // same order as both incoming and accepted, linked to its shift. insertOrThrow aborts
            // the whole upgrade if two trips yield the same order id.
            db.rawQuery("SELECT payload FROM shifts", null).use { while (it.moveToNext()) { val shift = ProductCodec.decodeShift(it.getString(0)); shift.trips.forEach { trip -> val order = IncomingOrder.fromTrip(trip); db.insertOrThrow("orders", null, orderValues(OrderEntry(order, order, shift.id))) } } }
        }
        if (oldVersion < 3) createDrafts(db)
        if (oldVersion < 4) createCategories(db)
        if (oldVersion < 5) createNotices(db)
        if (oldVersion < 6) createOutside(db)
        // Version 1 is excluded because createOrders above already created these two columns.
        if (oldVersion in 2..7) { db.execSQL("ALTER TABLE orders ADD COLUMN energy_prices TEXT"); db.execSQL("ALTER TABLE orders ADD COLUMN manual_assignment INTEGER NOT NULL DEFAULT 0") }
        // Versions below 4 got categories from createCategories, which already has the rules
        // column, so only 4..8 need the ALTER.
        if (oldVersion in 4..8) db.execSQL("ALTER TABLE categories ADD COLUMN rules TEXT NOT NULL DEFAULT '[]'")
        if (oldVersion < 12) createDayBook(db)
        if (oldVersion < 13) { UnifiedStorageSchema.create(db) }
        // Runs for every version from 1 to 13, including 13, where the main unified schema already
        // exists.
        UnifiedStorageSchema.createArchive(db)
        // Versions below 10 get the whole sync schema. For 10..13 only triggers are added: the day
        // trigger for versions below 12, and either the unified triggers for versions below 13 or
        // the archive trigger for 13. Example: oldVersion 11 gets createDayTrigger and
        // createUnifiedTriggers.
        if (oldVersion < 10) AccountSyncStore.create(db) else {
            if (oldVersion < 12) AccountSyncStore.createDayTrigger(db)
            if (oldVersion < 13) AccountSyncStore.createUnifiedTriggers(db) else AccountSyncStore.createArchiveTrigger(db)
        }
        if (oldVersion < 11) FleetShiftStore.create(db)
        AccountSyncAccounting.create(db)
    }

    /**
     * Rows are keyed by the incoming operation id.
     */
    private fun createOutside(db: SQLiteDatabase) { db.execSQL("CREATE TABLE outside_operations (id TEXT PRIMARY KEY, payload TEXT NOT NULL)") }
    /**
     * Replaces any row with the same incoming id. check throws if SQLite reports the insert
     * failed.
     */
    private fun writeOutside(entry: OutsideEntry) {
        val values = ContentValues().apply { put("id", entry.incoming.id); put("payload", OutsideOperations.encode(entry)) }
        check(writableDatabase.insertWithOnConflict("outside_operations", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }
    /**
     * Goes through changeOrders, so only entries that differ from the loaded snapshot are written.
     */
    fun receiveOutside(op: OutsideOperation, now: Long = System.currentTimeMillis()) = changeOrders { OutsideOperations.receive(it, op, now) }
    /**
     * Writes only the single entry returned by OutsideOperations.apply, not a diff of the whole
     * snapshot.
     */
    fun applyOutside(expected: OutsideEntry) { val db = writableDatabase; db.beginTransaction(); try { writeOutside(OutsideOperations.apply(load(), expected)); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    /**
     * Saves a manually entered outside expense and drops its draft in one transaction. The checks
     * below run against a fresh load.
     */
    fun saveOutside(op: OutsideOperation, expected: OutsideEntry?, draftId: String, now: Long) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load()
            // Refused in day mode.
            require(snapshot.dayBook == null) { "Используйте дневной учёт" }
            // Both the new operation and any stored one it replaces must have source "manual".
            require(op.source == "manual" && (expected == null || expected.incoming.source == "manual"))
            val actual = snapshot.outside.firstOrNull { it.incoming.id == op.id }
            // Optimistic check: expected must equal what is stored for this id, and null means the
            // id must not exist yet.
            require(actual == expected) { "Расход изменился. Откройте его заново" }
            // requireNotNull throws when no profile is saved. The day is compared with today in
            // the profile's zone, so a date equal to today passes and tomorrow fails.
            require(LocalDate.parse(op.day) <= OutsideOperations.today(now, requireNotNull(snapshot.config).zone)) { "Дата расхода не может быть в будущем" }
            // op is passed for both constructor arguments.
            writeOutside(OutsideEntry(op, op))
            db.delete("drafts", "id=?", arrayOf(draftId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun createNotices(db: SQLiteDatabase) { db.execSQL("CREATE TABLE notices (id TEXT PRIMARY KEY, payload TEXT NOT NULL)") }

    /**
     * Runs action and then refreshes derived data, all in one transaction, and returns the
     * resulting snapshot. The snapshot carries the rebuilt notices, which are also persisted.
     */
    fun mutateAndRefresh(now: Long, action: () -> Unit = {}): ProductSnapshot {
        val db = writableDatabase; db.beginTransaction()
        try {
            // While AccountSyncStore reports a lock, only action runs. No reconciliation or notice
            // rebuild happens, and the plain load() is returned.
            if (AccountSyncStore(this).locked()) { action(); db.setTransactionSuccessful(); return load() }
            // In shift mode, daily costs are reconciled and persisted before action runs, so any
            // load() inside action already sees them.
            changeOrders { if (it.dayBook == null) DailyShiftCosts.reconcile(it, now) else it }
            // load() after action, so the action's writes are included.
            action(); var snapshot = load()
            if (snapshot.dayBook == null) {
                // Three chained passes. Each passes its result as the next pass's before, so each
                // writes only what that pass changed. Costs are reconciled again after the
                // automatic updates, and MaintenanceFund replaces only the shifts.
                val updated = refreshOrders(snapshot, AutomaticUpdates.reconcile(snapshot, now))
                val costed = refreshOrders(updated, DailyShiftCosts.reconcile(updated, now))
                snapshot = refreshOrders(costed, costed.copy(shifts = MaintenanceFund.calculate(costed).shifts))
            } else DayAccounting.validate(snapshot)
            // Notices are rebuilt only in shift mode. In day mode the stored notices are kept as
            // they are.
            val refreshedNotices = if (snapshot.dayBook == null) ProductNotifications.reconcile(snapshot, now) else snapshot.notices
            // Deletes stored notices whose id is not in the new list.
            snapshot.notices.filterNot { stored -> refreshedNotices.any { it.id == stored.id } }.forEach { db.delete("notices", "id=?", arrayOf(it.id)) }
            // Writes each notice that is not equal to a stored one, whether it is new or has a
            // changed read flag, time or versions.
            refreshedNotices.filterNot { it in snapshot.notices }.forEach(::writeNotice)
            db.setTransactionSuccessful()
            return snapshot.copy(notices = refreshedNotices)
        } finally { db.endTransaction() }
    }

    /**
     * Replaces the row with the same notice id.
     */
    private fun writeNotice(notice: ProductNotice) {
        val values = ContentValues().apply { put("id", notice.id); put("payload", ProductNotifications.encode(notice)) }
        check(writableDatabase.insertWithOnConflict("notices", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    /**
     * Rebuilds notices for unified storage and requires snapshot.unified to be non-null. Orders
     * and outside operations are blanked before reconcile, so orders are reported only through the
     * single unassigned notice built below. It has no transaction of its own, and its writes go to
     * writableDatabase directly.
     */
    internal fun refreshUnifiedNotices(now: Long) {
        val snapshot = loadForUi(); require(snapshot.unified != null)
        val notices = ProductNotifications.reconcile(snapshot.copy(orders = emptyList(), outside = emptyList()), now).toMutableList()
        val unassigned = snapshot.orders.filter { it.shiftId == null && it.incoming.status != "in_progress" }
        if (unassigned.isNotEmpty()) {
            // Every unassigned order id maps to 0, so the versions map changes only when the set
            // of unassigned ids changes.
            val old = snapshot.notices.singleOrNull { it.id == "unassigned" }; val versions = unassigned.associate { it.incoming.id to 0L }
            // updatedAt and read carry over from the old notice only when its versions map is
            // equal. Example: old notice for {a,b} marked read, now {a,b,c}; the maps differ, so
            // updatedAt becomes now and read becomes false.
            notices += ProductNotice("unassigned", "Есть поездки без смены", "Поездок: ${unassigned.size}. Они пока не входят в итоги смен.", versions, if (old?.versions == versions) old.updatedAt else now, old?.read == true && old.versions == versions)
        }
        snapshot.notices.filterNot { old -> notices.any { it.id == old.id } }.forEach { writableDatabase.delete("notices", "id=?", arrayOf(it.id)) }
        notices.filterNot { it in snapshot.notices }.forEach(::writeNotice)
    }

    /**
     * Marks one notice read if it still matches what the user saw. There is one path for unified
     * storage and one for shift storage.
     */
    fun readNotice(expected: ProductNotice, now: Long) {
        if (UnifiedAccountStorage(this).read() != null) {
            AccountSyncStore(this).transaction {
                val state = AccountSyncStore(this).state()
                // Allowed only when sync state has an owner, is not locked and has no pending
                // claim.
                require(state.owner != null && !state.locked && state.claim == null)
                // Compares with the stored notices from loadForUi, not with a reconciled list.
                val actual = loadForUi().notices.singleOrNull { it.id == expected.id }
                require(actual != null && actual.versions == expected.versions) { "Уведомление изменилось. Откройте список заново" }
                writeNotice(actual.copy(read = true))
            }
            return
        }
        mutateAndRefresh(now) {
            // Compares with a freshly reconciled notice, so expected must match the versions
            // current at this moment.
            val actual = ProductNotifications.reconcile(load(), now).firstOrNull { it.id == expected.id }
            require(actual != null && actual.versions == expected.versions) { "Уведомление изменилось. Откройте список заново" }
            // Written inside action, before mutateAndRefresh rebuilds the notice list.
            writeNotice(actual.copy(read = true))
        }
    }

    /**
     * name_key holds ExpenseCategories.key(name) and is UNIQUE.
     */
    private fun createCategories(db: SQLiteDatabase) { db.execSQL("CREATE TABLE categories (id TEXT PRIMARY KEY, name TEXT NOT NULL, name_key TEXT NOT NULL UNIQUE, hidden INTEGER NOT NULL, rules TEXT NOT NULL DEFAULT '[]')") }
    /**
     * Inserts or replaces one category, with an optimistic check against expected, and can drop a
     * draft in the same transaction.
     */
    fun saveCategory(category: ExpenseCategory, expected: ExpenseCategory?, draftId: String? = null) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load()
            // In day mode a category may not carry recurring-cost rules.
            if (snapshot.dayBook != null) require(category.rules.isEmpty())
            // expected is compared with ExpenseCategories.all, not only with the stored rows, and
            // null means the id is not known yet.
            val actual = ExpenseCategories.all(snapshot.categories).firstOrNull { it.id == category.id }
            require(actual == expected) { "Категория уже изменена. Откройте её заново" }
            ExpenseCategories.validate(snapshot.categories, category)
            // hidden is stored as 0 or 1, and rules as RecurringCosts JSON.
            val values = ContentValues().apply { put("id", category.id); put("name", category.name); put("name_key", ExpenseCategories.key(category.name)); put("hidden", if (category.hidden) 1 else 0); put("rules", RecurringCosts.encode(category.rules)) }
            check(db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            draftId?.let { db.delete("drafts", "id=?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun createDrafts(db: SQLiteDatabase) { db.execSQL("CREATE TABLE drafts (id TEXT PRIMARY KEY, payload TEXT NOT NULL)") }
    /**
     * A null payload deletes the draft. Otherwise the payload may be at most 10,000 UTF-16 chars
     * and replaces any draft with the same id.
     */
    fun saveDraft(id: String, payload: String?) {
        if (payload == null) writableDatabase.delete("drafts", "id=?", arrayOf(id))
        else { require(payload.length <= 10_000); val values = ContentValues().apply { put("id", id); put("payload", payload) }; check(writableDatabase.insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) }
    }

    /**
     * Adds or edits an ordinary expense on one shift and drops its draft. single throws unless
     * exactly one shift has shiftId.
     */
    fun saveExpense(shiftId: String, expense: Expense, draftId: String) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load(); val shift = snapshot.shifts.single { it.id == shiftId }
            // Looks up the previous version of this expense id across all shifts, not just the
            // target.
            val previous = snapshot.shifts.flatMap(Shift::expenses).firstOrNull { it.id == expense.id }
            ExpenseCategories.validateExpense(snapshot.categories, expense, previous)
            // Energy and ТО entries must go through correctEnergy or payMaintenance, which take
            // previews. These three checks refuse them here.
            require(previous?.energy == null && previous?.category != "ТО") { "Для этой записи используйте форму топлива или ТО" }
            require(shift.expenses.none { it.id == expense.id && it.energy != null }) { "Исправление энергии требует предпросмотра" }
            require(expense.category != "ТО" && shift.expenses.none { it.id == expense.id && it.category == "ТО" }) { "Оплата ТО требует предпросмотра" }
            // Example: expense e1 stored on shift A and saved to shift B. B is written with e1
            // added, then A is written without e1. updateShift throws in day mode.
            updateShift(shift.addExpense(expense))
            // Расход с тем же id убирается из других смен
            snapshot.shifts.filter { it.id != shiftId && it.expenses.any { item -> item.id == expense.id } }.forEach { old ->
                updateShift(old.copy(expenses = old.expenses.filterNot { it.id == expense.id }))
            }
            // The draft is deleted inside the same transaction, so it survives if any step above
            // throws.
            db.delete("drafts", "id=?", arrayOf(draftId)); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Replaces the income with this id on the shift, and a null income deletes it. Example: id
     * "i1" with income null removes "i1" and adds nothing.
     */
    fun saveIncome(shiftId: String, income: ManualIncome?, id: String, draftId: String) = changeOrders(draftId) { snapshot ->
        require(snapshot.shifts.any { it.id == shiftId }) { "Смена не найдена" }
        // A non-null income must carry the same id that is being replaced.
        require(income == null || income.id == id)
        snapshot.copy(shifts = snapshot.shifts.map { if (it.id == shiftId) it.copy(incomes = it.incomes.filterNot { item -> item.id == id } + listOfNotNull(income)) else it })
    }
    fun correctEnergy(preview: EnergyCorrection, draftId: String) = changeOrders(draftId) { EnergyCorrections.apply(it, preview) }
    /**
     * Writes only the shifts that MaintenanceFund.apply returns changed. single throws if it
     * returns an id that is not stored.
     */
    fun payMaintenance(preview: MaintenancePreview, draftId: String) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load()
            MaintenanceFund.apply(snapshot, preview).forEach { shift -> snapshot.shifts.single { it.id == shift.id }.let { if (shift != it) updateShift(shift) } }
            db.delete("drafts", "id=?", arrayOf(draftId)); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Relies on the partial unique index, so at most one row matches.
     */
    fun activeShift(): Shift? = readableDatabase.rawQuery("SELECT payload FROM shifts WHERE active=1", null).use {
        if (!it.moveToFirst()) null else {
            val json = JSONObject(it.getString(0))
            // optInt returns 0 when "version" is absent, so only payloads marked 5 use
            // UnifiedRecordCodec.
            if (json.optInt("version") == 5) UnifiedRecordCodec.shift(json) else ProductCodec.decodeShift(json.toString())
        }
    }

    /**
     * Returns the unified-storage view when one exists and plain load() otherwise. It runs inside
     * an AccountSyncStore transaction.
     */
    internal fun loadForUi(installation: String? = null): ProductSnapshot = AccountSyncStore(this).transaction {
        val snapshot = UnifiedAccountStorage(this).read() ?: return@transaction load()
        // Same draft filter as load(): the internal feed-receipt row is hidden.
        val featureDrafts = readableDatabase.rawQuery("SELECT id,payload FROM drafts WHERE id<>?", arrayOf("internal:fleet-feed-receipt")).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
        val feedState = AccountSyncStore(this).state(false)
        val plannedActions = snapshot.toJson().rows("shiftActions").filter { it.string("state") == "waiting" }
        val waiting = plannedActions.map { it.id("id") }.toSet()
        // Empty unless there are waiting actions, an installation id, and sync state with an owner
        // that is neither locked nor claimed. Otherwise the result is the waiting ids that
        // local.executableWaiting does not contain, and it becomes restorePending.
        val executable = if (waiting.isEmpty() || installation == null || feedState.owner == null || feedState.locked || feedState.claim != null) emptySet<String>() else {
            val local = requireNotNull(UnifiedAccountStorage(this).readForActions(installation))
            waiting - local.executableWaiting
        }
        // Newest updatedAt first, with ties broken by id.
        val notices = readableDatabase.rawQuery("SELECT payload FROM notices", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(ProductNotifications.decode(cursor.getString(0))) }
        }.sortedWith(compareByDescending<ProductNotice>(ProductNotice::updatedAt).thenBy(ProductNotice::id))
        // If attaching to the display cache throws, the uncached display is returned instead.
        UnifiedPresentation.snapshot(snapshot, featureDrafts, true)
            .copy(notices = notices, restorePending = executable)
            .let { display ->
                runCatching { displayCache.attach(display, feedState.owner, System.currentTimeMillis()) }.getOrDefault(display)
            }
    }

    /**
     * Reads every table into one snapshot. It refuses storage that has unified metadata, which
     * must be read through loadForUi.
     */
    fun load(): ProductSnapshot {
        val db = readableDatabase
        check(!UnifiedStorageSchema.hasMetadata(db)) { "Unsupported accounting format" }
        // config is null when no profile has been saved.
        val config = db.rawQuery("SELECT payload FROM profile WHERE id=1", null).use { if (it.moveToFirst()) ProductCodec.decodeConfig(it.getString(0)) else null }
        // Shifts come newest first by start time.
        val shifts = db.rawQuery("SELECT payload FROM shifts ORDER BY started DESC", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(ProductCodec.decodeShift(cursor.getString(0))) }
        }
        val orders = db.rawQuery("SELECT incoming, accepted, shift_id, energy_prices, manual_assignment FROM orders ORDER BY id", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(OrderEntry(OrderCodec.decode(cursor.getString(0)), if (cursor.isNull(1)) null else OrderCodec.decode(cursor.getString(1)), if (cursor.isNull(2)) null else cursor.getString(2), if (cursor.isNull(3)) null else EnergyPrices.decode(cursor.getString(3)), cursor.getInt(4) != 0)) }
        }
        val drafts = db.rawQuery("SELECT id, payload FROM drafts WHERE id<>?", arrayOf("internal:fleet-feed-receipt")).use {
            buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) }
        }
        // rowid order lists categories in their row order.
        val categories = db.rawQuery("SELECT id, name, hidden, rules FROM categories ORDER BY rowid", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(ExpenseCategory(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0, RecurringCosts.decode(cursor.getString(3)))) }
        }
        val notices = db.rawQuery("SELECT payload FROM notices", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(ProductNotifications.decode(cursor.getString(0))) }
        }.sortedWith(compareByDescending<ProductNotice>(ProductNotice::updatedAt).thenBy(ProductNotice::id))
        val outside = db.rawQuery("SELECT payload FROM outside_operations ORDER BY id", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(OutsideOperations.decode(cursor.getString(0))) }
        }
        return ProductSnapshot(config, shifts, orders, drafts, categories, notices, outside, readDayBook())
    }

    private fun createDayBook(db: SQLiteDatabase) { db.execSQL("CREATE TABLE day_accounting (id INTEGER PRIMARY KEY CHECK(id=1), payload TEXT NOT NULL)") }
    // Журнал читается частями по 100000 символов
    private fun readDayBook(): DayBook? {
        // Returns null when there is no day-book row. length counts characters of the TEXT value.
        val length = readableDatabase.rawQuery("SELECT length(payload) FROM day_accounting WHERE id=1", null).use { if (it.moveToFirst()) it.getInt(0) else return null }
        // substr is 1-based. Example: length 250,000 reads chunks at 1, 100,001 and 200,001, and
        // the last returns 50,000 chars. Each cursor row stays far below the size of a cursor
        // window.
        val text = buildString { var start = 1; while (start <= length) { readableDatabase.rawQuery("SELECT substr(payload,?,100000) FROM day_accounting WHERE id=1", arrayOf(start.toString())).use { check(it.moveToFirst()); append(it.getString(0)) }; start += 100000 } }
        return DayBookCodec.decode(JSONObject(text))
    }
    internal fun writeDayBook(book: DayBook) {
        // The encoded JSON may be at most AccountSnapshot.LIMIT bytes in UTF-8.
        val text = DayBookCodec.encode(book).toString(); require(text.toByteArray().size <= AccountSnapshot.LIMIT)
        val values = ContentValues().apply { put("id", 1); put("payload", text) }
        check(writableDatabase.insertWithOnConflict("day_accounting", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }
    /**
     * Starts day accounting on an empty store. It requires no profile, shifts, orders, outside
     * entries or day book, then writes the profile and the book and drops the setup drafts.
     */
    internal fun createDayProfile(config: DriverConfig, terms: DayTerms): Int = AccountSyncStore(this).transaction {
        val snapshot = load(); require(snapshot.config == null && snapshot.shifts.isEmpty() && snapshot.orders.isEmpty() && snapshot.outside.isEmpty() && snapshot.dayBook == null)
        val book = DayBook(config.zone, listOf(terms))
        DayAccounting.validate(snapshot.copy(config = config, dayBook = book))
        saveConfig(config); writeDayBook(book); writableDatabase.delete("drafts", "id IN (?,?)", arrayOf("config", "day-settings"))
    }.toInt()
    internal fun saveDayRecord(expected: DayRecord?, value: DayRecord, now: Long) = changeOrders { DayAccounting.putRecord(it, expected, value, now) }
    internal fun saveDayMileage(expected: DayMileage?, value: DayMileage) = changeOrders { DayAccounting.putMileage(it, expected, value) }
    internal fun saveDayTerms(value: DayTerms, now: Long) = changeOrders { DayAccounting.changeTerms(it, value, now) }
    /**
     * Applies new terms and config together. saveConfig runs before writeDayBook, so the config
     * zone is checked against the book stored before this change.
     */
    internal fun saveDaySettings(config: DriverConfig, terms: DayTerms, now: Long): Int = AccountSyncStore(this).transaction {
        val snapshot = load()
        val changed = DayAccounting.changeTerms(snapshot, terms, now)
        saveConfig(DayAccounting.configure(snapshot, config, now))
        writeDayBook(requireNotNull(changed.dayBook)); writableDatabase.delete("drafts", "id IN (?,?)", arrayOf("config", "day-settings"))
    }.toInt()
    /**
     * Optimistic check on the whole day book. Each record is then applied with the record already
     * stored for its day as expected, and mileage is matched by shiftId.
     */
    internal fun saveDayReview(expected: DayBook, mileage: DayMileage?, records: List<DayRecord>, now: Long) =
        AccountSyncStore(this).transaction {
            val snapshot = load()
            require(snapshot.dayBook == expected) { "Данные изменились. Откройте день заново" }
            var current = snapshot
            records.forEach { current = DayAccounting.putRecord(current, current.dayBook!!.records.singleOrNull { item -> item.day == it.day }, it, now) }
            if (mileage != null) current = DayAccounting.putMileage(current, current.dayBook!!.mileage.singleOrNull { it.shiftId == mileage.shiftId }, mileage)
            writeDayBook(requireNotNull(current.dayBook))
        }
    /**
     * A null expected means a new shift, and its id must not exist. The rows are written directly,
     * bypassing saveShift and updateShift, which refuse in day mode.
     */
    internal fun saveDayShift(shift: Shift, expected: Shift?, now: Long) = AccountSyncStore(this).transaction {
        val snapshot = load(); require(snapshot.shifts.singleOrNull { it.id == shift.id } == expected)
        val shifts = snapshot.shifts.filterNot { it.id == shift.id } + shift
        val baseBook = DayAccounting.invalidateIncome(snapshot, shift, now)
        // A change to odometer readings, start or end time, or pauses drops that shift's mileage
        // entry.
        val dayBook = if (expected != null && (expected.startOdometer != shift.startOdometer || expected.endOdometer != shift.endOdometer || expected.startedAt != shift.startedAt || expected.endedAt != shift.endedAt || expected.pauses != shift.pauses)) baseBook.copy(mileage = baseBook.mileage.filterNot { it.shiftId == shift.id }) else baseBook
        val next = snapshot.copy(shifts = shifts, dayBook = dayBook); DayAccounting.validate(next)
        if (expected == null) insertShiftRow(shift) else updateShiftRow(shift)
        // The book is written only when invalidation or the mileage drop changed it.
        if (next.dayBook != snapshot.dayBook) writeDayBook(requireNotNull(next.dayBook))
    }
    /**
     * Closes a day from input. The expected shift row and the book are written, and the shift's
     * finish draft is dropped.
     */
    internal fun completeDay(input: DayCompletion, now: Long): Int = AccountSyncStore(this).transaction {
        val snapshot = load().completeDay(input, now)
        val shift = snapshot.shifts.single { it.id == input.expected.id }
        updateShiftRow(shift); writeDayBook(requireNotNull(snapshot.dayBook))
        writableDatabase.delete("drafts", "id=?", arrayOf("finish:${input.expected.id}"))
    }.toInt()
    fun saveConfig(c: DriverConfig) {
        // With a day book present, the config zone must equal the book's zone.
        readDayBook()?.let { require(it.zone == c.zone) }
        val values = ContentValues().apply { put("id", 1); put("payload", ProductCodec.encodeConfig(c)) }
        check(writableDatabase.insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Не удалось сохранить настройки" }
    }
    /**
     * Shift mode only. Prices and insurance are recomputed from the edited config before saving,
     * and the config draft is dropped.
     */
    fun saveSettings(edited: DriverConfig, now: Long) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load(); require(snapshot.dayBook == null) { "Дневные условия меняются с выбранной даты" }; saveConfig(InsuranceLedger.configure(snapshot.config, snapshot.withCurrentPrices(edited, now), now))
            db.delete("drafts", "id=?", arrayOf("config")); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    fun saveTaxStatus(value: String) { val db = writableDatabase; db.beginTransaction(); try { saveConfig(requireNotNull(load().config).copy(taxStatus = value)); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    fun recordMaintenance(odometer: Long) { val db = writableDatabase; db.beginTransaction(); try { saveConfig(load().recordMaintenance(odometer)); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    /**
     * Shift mode only. The extra load() is a plain read through the same connection.
     */
    fun saveShift(s: Shift) {
        require(load().dayBook == null) { "Используйте дневной учёт" }
        insertShiftRow(s)
    }

    private fun insertShiftRow(s: Shift) {
        // Insurance is validated against the current snapshot, which does not yet contain s.
        if (s.insuranceMonth != null) InsuranceLedger.validate(load(), s)
        val values = ContentValues().apply { put("id", s.id); put("started", s.startedAt); put("active", if (s.endedAt == null) 1 else 0); put("payload", ProductCodec.encodeShift(s)) }
        // CONFLICT_ABORT makes a duplicate id or a second open shift return -1, and check then
        // throws.
        check(writableDatabase.insertWithOnConflict("shifts", null, values, SQLiteDatabase.CONFLICT_ABORT) != -1L) { "Не удалось сохранить смену" }
    }

    fun updateShift(s: Shift) {
        require(load().dayBook == null) { "Используйте дневной учёт" }
        updateShiftRow(s)
    }

    private fun updateShiftRow(s: Shift) {
        // Exactly one row must match s.id. Once a shift has ended, its finish draft is removed.
        if (s.insuranceMonth != null) InsuranceLedger.validate(load(), s)
        val values = ContentValues().apply { put("started", s.startedAt); put("payload", ProductCodec.encodeShift(s)); put("active", if (s.endedAt == null) 1 else 0) }
        check(writableDatabase.update("shifts", values, "id=?", arrayOf(s.id)) == 1) { "Смена не найдена" }
        if (s.endedAt != null) writableDatabase.delete("drafts", "id=?", arrayOf("finish:${s.id}"))
    }

    /**
     * Deletes an ended standalone shift together with its orders, its drafts and its links from
     * outside entries.
     */
    fun deleteShift(expected: Shift) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val snapshot = load()
            require(snapshot.shifts.singleOrNull { it.id == expected.id } == expected) { "Смена изменилась. Откройте её заново" }
            require(expected.endedAt != null && expected.standalone) { "Удалить можно только завершённую смену самостоятельного учёта" }
            // Orders linked to the shift are deleted, while outside entries are kept with the link
            // cleared.
            db.delete("orders", "shift_id=?", arrayOf(expected.id))
            snapshot.outside.filter { it.acceptedShiftId == expected.id }
                .forEach { writeOutside(it.copy(acceptedShiftId = null)) }
            // Черновики, относящиеся к удаляемой смене, удаляются вместе с ней
            snapshot.drafts.forEach { (id, payload) ->
                val assignTarget = id == "assignment" && runCatching {
                    JSONObject(payload).optString("target") == expected.id
                }.getOrDefault(false)
                if (id == "finish:${expected.id}" || id == "shift-edit:${expected.id}" ||
                    id.startsWith("expense:${expected.id}:") || assignTarget
                ) db.delete("drafts", "id=?", arrayOf(id))
            }
            // In day mode, proposed rents are computed with and without this shift at a moment no
            // earlier than its end. Days whose rent changes lose rentChecked, and days the shift
            // itself covers also lose confirmed. Example: a shift covering day D resets both flags
            // on D.
            snapshot.dayBook?.let { book ->
                val moment = maxOf(System.currentTimeMillis(), requireNotNull(expected.endedAt))
                val rentRate = periodRents(moment, book, snapshot.shifts)
                val remainingRate = periodRents(moment, book, snapshot.shifts.filterNot { shift -> shift.id == expected.id })
                val affectedRents = (rentRate.keys + remainingRate.keys).filter { rentRate[it] != remainingRate[it] }.toSet()
                val changedFixed = StandaloneDays.split(expected, requireNotNull(expected.endedAt)).map { it.day }.toSet()
                writeDayBook(book.copy(mileage = book.mileage.filterNot { it.shiftId == expected.id }, records = book.records.map {
                    when { it.day in changedFixed -> it.copy(confirmed = false, rentChecked = false); it.day in affectedRents -> it.copy(rentChecked = false); else -> it }
                }))
            }
            // Exactly one shift row must be deleted, or the transaction rolls back.
            check(db.delete("shifts", "id=?", arrayOf(expected.id)) == 1)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Maps each day to its proposed period cost, using the rent terms in force on that day.
     */
    private fun periodRents(now: Long, book: DayBook, shifts: List<Shift>): Map<LocalDate, Long> =
        StandaloneDays.periodCosts(shifts, now, book.zone) {
            book.termsAt(it).let { value -> value.rentMinute to value.rent }
        }.associate { it.day to it.proposed }

    fun receiveOrders(orders: List<IncomingOrder>, now: Long): Unit = changeOrders { OrderImport.receive(it, orders, now) }

    fun receiveFleet(feed: JSONObject, owner: String, now: Long): Unit =
        changeOrders { FleetIncome.receive(it, feed, owner, now) }

    fun receiveFleetPages(pages: Sequence<JSONObject>, owner: String, now: Long): Unit =
        changeOrders { FleetIncome.receivePages(it, pages, owner, now) }

    fun correctInsurance(preview: InsurancePreview) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            updateShift(InsuranceLedger.apply(load(), preview))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun applyOrder(preview: OrderPreview, now: Long): Unit = changeOrders { OrderImport.apply(it, preview, now) }
    fun applyShiftUpdates(preview: ShiftUpdatesPreview): Unit = changeOrders { ShiftUpdates.apply(it, preview) }
    fun applyAssignment(preview: AssignmentPreview, draftId: String): Unit = changeOrders(draftId) { OrderAssignment.apply(it, preview) }

    /**
     * Runs change on a fresh load and persists the difference in one transaction. If change
     * throws, setTransactionSuccessful is skipped and every write rolls back.
     */
    private fun changeOrders(
        draftId: String? = null,
        change: (ProductSnapshot) -> ProductSnapshot,
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val snapshot = load()
            persistOrders(snapshot, change(snapshot), draftId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Persists after against before and returns before with the persisted fields taken from after.
     * Drafts deleted in this step are removed, and notices stay as they were in before.
     */
    private fun refreshOrders(before: ProductSnapshot, after: ProductSnapshot): ProductSnapshot {
        val reviewedDrafts = persistOrders(before, after)
        return before.copy(config = after.config, shifts = after.shifts, orders = after.orders, drafts = before.drafts - reviewedDrafts, outside = after.outside, dayBook = after.dayBook)
    }

    // Записывает только изменившиеся части снимка; возвращает id удалённых черновиков
    private fun persistOrders(before: ProductSnapshot, after: ProductSnapshot, draftId: String? = null): Set<String> {
        val db = writableDatabase
        // A snapshot with a day book must pass validation before anything is written.
        if (after.dayBook != null) DayAccounting.validate(after)
        val beforeShifts = before.shifts.associateBy { it.id }
        val beforeOrders = before.orders.associateBy { it.incoming.id }
        val beforeOutside = before.outside.associateBy { it.incoming.id }
        val reviewedDrafts = linkedSetOf<String>()
        // The day book is written before the shifts. In day mode saveShift and updateShift then
        // see a stored book and throw, so a change that has a day book cannot add or edit shifts
        // this way.
        if (after.dayBook != before.dayBook) writeDayBook(requireNotNull(after.dayBook))
        if (after.config != before.config) saveConfig(requireNotNull(after.config))
        after.shifts.forEach { shift ->
            val old = beforeShifts[shift.id]
            // Shifts missing from after are not deleted. Changing a shift that has ended also
            // counts its finish draft as removed, because updateShiftRow deletes it.
            if (old == null) saveShift(shift) else if (shift != old) { updateShift(shift); if (shift.endedAt != null) reviewedDrafts += "finish:${shift.id}" }
        }
        // Orders are matched by incoming id, and a changed entry replaces the whole row.
        after.orders.forEach { entry -> if (entry != beforeOrders[entry.incoming.id]) check(db.insertWithOnConflict("orders", null, orderValues(entry), SQLiteDatabase.CONFLICT_REPLACE) != -1L) }
        after.outside.forEach { if (it != beforeOutside[it.incoming.id]) writeOutside(it) }
        draftId?.let {
            db.delete("drafts", "id=?", arrayOf(it))
            reviewedDrafts += it
        }
        return reviewedDrafts
    }

    /**
     * Nullable fields become SQL NULL, and manual_assignment is stored as 0 or 1.
     */
    private fun orderValues(entry: OrderEntry): ContentValues = ContentValues().apply { put("id", entry.incoming.id); put("incoming", OrderCodec.encode(entry.incoming)); if (entry.accepted == null) putNull("accepted") else put("accepted", OrderCodec.encode(entry.accepted)); put("shift_id", entry.shiftId); put("energy_prices", entry.energyPrices?.encode()); put("manual_assignment", if (entry.manualAssignment) 1 else 0) }

    /**
     * VERSION 15 is the only target onUpgrade accepts.
     */
    companion object { private const val DB_NAME = "azimuth_product_v1.db"; private const val VERSION = 15 }
}
