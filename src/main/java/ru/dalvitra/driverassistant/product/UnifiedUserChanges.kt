/*
 * Applies user edits to a unified snapshot by turning it into JSON, changing fields of the day
 * book, config, shifts or categories, and decoding the result again. Edits that need accounting
 * rules are computed on a reduced ProductSnapshot from base, and the result is copied back into
 * the JSON. Most edits first compare a caller-supplied expected value with the current state and
 * throw through require when they differ. Day book changes raise the book's revision counter, and
 * record changes also raise the record's own revision.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Применяет пользовательские правки к единому снимку. */
object UnifiedUserChanges {
    /**
     * Passing the JSON back through the codec makes a malformed edit fail on decode instead of
     * being returned.
     */
    private fun JSONObject.checked(): UnifiedSnapshot =
        UnifiedSnapshotCodec.decode(toString())

    /** Снимок без правил категорий и служебных списков; все смены считаются своими. */
    private fun base(value: UnifiedSnapshot): ProductSnapshot =
        UnifiedPresentation.snapshot(value).run {
            // Marking every shift standalone and clearing orders, outside and category rules
            // strips unified-only data, so DayAccounting works only on own shifts and plain
            // categories.
            copy(
                shifts = shifts.map { it.copy(standalone = true) },
                orders = emptyList(),
                outside = emptyList(),
                categories = categories.map { it.copy(rules = emptyList()) },
                unified = null,
            )
        }

    /**
     * Returns null when no record exists for the day, and also when more than one does.
     */
    private fun JSONObject.record(day: LocalDate): JSONObject? =
        getJSONObject("dayBook").rows("records")
            .filter { it.date("day") == day }
            .singleOrNull()

    /** Сохраняет доход, сверку и фактическую аренду из одного черновика. */
    fun saveRecord(
        value: UnifiedSnapshot,
        expected: DayRecord?,
        updated: DayRecord,
        now: Long,
    ): UnifiedSnapshot {
        // The non-null assertion requires the snapshot to carry a day book.
        val current = UnifiedPresentation.snapshot(value).dayBook!!
            .records
            .singleOrNull { it.day == updated.day }
        // If the stored record no longer equals the draft's starting point, the save is rejected.
        require(current == expected) { "Данные изменились. Откройте день заново" }
        // The raw row is read before any change and supplies the revision and review ids passed to
        // saveManual.
        val oldRecord = value.toJson().record(updated.day)
        val snapshot = when {
            // With no stored record and no income, a new record with the day's manual portions is
            // appended; a confirmed draft is refused in this case.
            oldRecord == null && updated.income == null -> {
                require(!updated.confirmed)
                value.toJson().also { root ->
                    val book = root.getJSONObject("dayBook")
                    book.getJSONArray("records").put(
                        UnifiedFinancialUpdates.newRecord(
                            updated.day,
                            UnifiedPeriods(book).portions(updated.day, "manual"),
                        ),
                    )
                    // Appending changes the book, so its revision goes up by one.
                    book.put("revision", book.number("revision") + 1)
                }.checked()
            }
            // Changed income, a missing expected record or a toggled confirmation goes through
            // saveManual, but only on days where manual income applies.
            expected?.income != updated.income ||
                expected == null ||
                expected.confirmed != updated.confirmed -> {
                require(UnifiedPresentation.manualApplicable(value, updated.day)) {
                    "Доход парка обновляется автоматически"
                }
                // The last argument is true when the draft is confirmed, or when income is cleared
                // and the day has no manual portions.
                UnifiedFinancialUpdates.saveManual(
                    value,
                    updated.day,
                    updated.income,
                    oldRecord?.number("revision"),
                    oldRecord?.rows("reviews")?.map { it.id("id") }?.toSet().orEmpty(),
                    now,
                    updated.confirmed ||
                        (updated.income == null && UnifiedPeriods(
                            value.toJson().getJSONObject("dayBook"),
                        ).portions(updated.day, "manual").isEmpty()),
                )
            }
            else -> value
        }
        // Rent fields are applied to the result of the income step, so both parts end up in one
        // snapshot.
        val root = snapshot.toJson()
        // After the branches above, a record for the day must exist; otherwise this throws.
        val record = requireNotNull(root.record(updated.day))
        // Rent is written only when it differs. For example, stored override 500 and draft 500
        // with the same check flag cause no write and no revision change.
        if (record.optionalNumber("rentOverride") != updated.rentOverride ||
            record.flag("rentChecked") != updated.rentChecked
        ) {
            // A null override is stored as JSON null, and both the record and book revisions
            // increase.
            record
                .put("rentOverride", updated.rentOverride ?: JSONObject.NULL)
                .put("rentChecked", updated.rentChecked)
                .put("revision", record.number("revision") + 1)
            val book = root.getJSONObject("dayBook")
            book.put("revision", book.number("revision") + 1)
        }
        return root.checked()
    }

    /**
     * Applies the amounts one day at a time, each to the snapshot left by the previous one.
     * Revision and review ids are reread from that draft, so later days see earlier edits. An
     * empty map returns the value unchanged.
     */
    fun saveManual(
        value: UnifiedSnapshot,
        amounts: Map<LocalDate, Long?>,
        now: Long,
    ): UnifiedSnapshot = amounts.entries.fold(value) { draft, item ->
        val record = draft.toJson().record(item.key)
        UnifiedFinancialUpdates.saveManual(
            draft,
            item.key,
            item.value,
            record?.number("revision"),
            record?.rows("reviews")?.map { it.id("id") }?.toSet().orEmpty(),
            now,
        )
    }

    fun settings(
        value: UnifiedSnapshot,
        config: DriverConfig,
        terms: DayTerms,
        now: Long,
    ): UnifiedSnapshot {
        // Config and terms are computed on the reduced snapshot, then written into the JSON of the
        // full value, so the other unified data stay intact.
        val snapshot = base(value)
        val changed = DayAccounting.changeTerms(snapshot, terms, now)
        val root = value.toJson()
        val oldBook = root.getJSONObject("dayBook")
        // The config is always rewritten, even when nothing changed.
        root.put("config", JSONObject(ProductCodec.encodeConfig(DayAccounting.configure(snapshot, config, now))))
        val newTerms = DayBookCodec.encode(requireNotNull(changed.dayBook)).getJSONArray("terms")
        // Terms and the book revision are replaced only when the encoded terms differ from the
        // stored ones.
        if (!StorageJson.same(oldBook.get("terms"), newTerms)) {
            oldBook.put("terms", newTerms)
            oldBook.put("revision", oldBook.number("revision") + 1)
        }
        return root.checked()
    }

    fun taxStatus(value: UnifiedSnapshot, status: String): UnifiedSnapshot {
        val root = value.toJson()
        val current = ProductCodec.decodeConfig(root.getJSONObject("config").toString())
        // Any other status throws; only taxStatus inside the config changes.
        require(status in listOf("npd", "patent", "usn", "other", "unspecified"))
        root.put("config", JSONObject(ProductCodec.encodeConfig(current.copy(taxStatus = status))))
        return root.checked()
    }

    /** Меняет расходы, доходы и цены энергии смены; остальные поля должны совпадать. */
    fun ownShift(value: UnifiedSnapshot, expected: Shift, updated: Shift): UnifiedSnapshot {
        val root = value.toJson()
        // single throws unless exactly one row has this id.
        val row = root.rows("shifts").single { it.id("id") == updated.id }
        require(UnifiedRecordCodec.shift(row) == expected) { "Данные изменились. Откройте смену заново" }
        // Resetting the three editable fields on the update must give back expected, so any other
        // difference is rejected.
        require(
            updated.copy(
                expenses = expected.expenses,
                incomes = expected.incomes,
                closingEnergyPrices = expected.closingEnergyPrices,
            ) == expected,
        ) { "Изменение времени и пробега требует общего действия смены" }
        // The whole shift is encoded, but only these three keys are copied into the stored row.
        val stored = JSONObject(ProductCodec.encodeShift(updated))
        listOf("expenses", "incomes", "closingEnergyPrices").forEach {
            row.put(it, stored.get(it))
        }
        return root.checked()
    }

    /** Меняет одну категорию; прежние начисления изменить нельзя. */
    fun category(
        value: UnifiedSnapshot,
        category: ExpenseCategory,
        expected: ExpenseCategory?,
        now: Long = System.currentTimeMillis(),
    ): UnifiedSnapshot {
        val snapshot = UnifiedPresentation.snapshot(value)
        val root = value.toJson()
        // Rules are accepted only when the stored version is 11; otherwise the category must have
        // none.
        require(root.number("version") == 11L || category.rules.isEmpty())
        val current = ExpenseCategories.all(snapshot.categories).firstOrNull { it.id == category.id }
        // A null expected means the category is new, so passing null for an existing id fails
        // here.
        require(current == expected)
        ExpenseCategories.validate(snapshot.categories, category)
        // The new rules must equal what RecurringCosts.configure builds from the old category and
        // the last open rule (last == null) for today in the config zone, so earlier rules cannot
        // be altered.
        if (category.rules != expected?.rules.orEmpty()) {
            val zone = requireNotNull(snapshot.config).zone
            val today = OutsideOperations.today(now, zone)
            val editable = category.rules.lastOrNull { it.last == null }
            val base = expected ?: category.copy(rules = emptyList())
            require(RecurringCosts.configure(base, editable, today).rules == category.rules) {
                "Прежние начисления нельзя изменить"
            }
        }
        // Any row with the same id is dropped and the new row is appended to the end of the list.
        val categories = root.rows("categories")
            .filter { it.id("id") != category.id } +
            JSONObject()
                .put("id", category.id)
                .put("name", category.name)
                .put("hidden", category.hidden)
                .put("rules", JSONArray(RecurringCosts.encode(category.rules)))
        root.put("categories", JSONArray(categories))
        return root.checked()
    }

    /** Сохраняет записи дней и пробег смены одной правкой. */
    fun mileage(
        value: UnifiedSnapshot,
        expected: DayBook,
        mileage: DayMileage?,
        records: List<DayRecord>,
        now: Long,
    ): UnifiedSnapshot {
        // The whole day book must match the caller's copy before anything is saved.
        require(UnifiedPresentation.snapshot(value).dayBook == expected)
        // Records are saved in order. Each one's expected value is read from the previous fold
        // result, so saveRecord's own check compares against the latest state.
        val rebuilt = records.fold(value) { snapshot, record ->
            val old = UnifiedPresentation.snapshot(snapshot).dayBook!!.records.singleOrNull {
                it.day == record.day
            }
            saveRecord(snapshot, old, record, now)
        }
        if (mileage == null) return rebuilt
        // Mileage is computed on the reduced snapshot and replaces any entry with the same
        // shiftId.
        val book = base(rebuilt).let {
            DayAccounting.putMileage(
                it,
                it.dayBook!!.mileage.singleOrNull { item ->
                    item.shiftId == mileage.shiftId
                },
                mileage,
            )
        }
        val root = rebuilt.toJson()
        val bookJson = root.getJSONObject("dayBook")
        // Only the mileage array is copied back, and the book revision rises even if the mileage
        // did not change.
        val storedBook = DayBookCodec.encode(book.dayBook!!)
        bookJson.put("mileage", storedBook.getJSONArray("mileage"))
        bookJson.put("revision", bookJson.number("revision") + 1)
        return root.checked()
    }
}
