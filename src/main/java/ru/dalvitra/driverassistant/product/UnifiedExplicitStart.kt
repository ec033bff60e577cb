/*
 * Builds and checks snapshots whose accounting starts at an explicit moment. create puts together
 * a version-11 JSON root whose day book origin and single open source period both begin at the
 * activation time, then decodes it. at reads that time back; validate rejects data dated before
 * it; continuity keeps the origin and the fixed fields of the first period unchanged between two
 * roots; addRecurring adds recurring charges since then to daily earnings. For roots of another
 * version, validate and continuity return without checking and addRecurring returns the days
 * unchanged.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object UnifiedExplicitStart {
    const val VERSION = 11
    const val PERIOD = "accounting-start"
    const val ORIGIN = "explicit_start"
    // 2^53: above this, millisecond timestamps stop being exact JSON numbers
    private const val MAX_EPOCH_MILLIS = 9_007_199_254_740_992L

    fun create(config: DriverConfig, terms: DayTerms, categories: List<ExpenseCategory>, at: Long, bindingId: String? = null): UnifiedSnapshot {
        // at must be non-negative and below 2^53; a binding id must be exactly 64 lowercase hex
        // characters.
        require(at in 0..<MAX_EPOCH_MILLIS); require(bindingId == null || Regex("[0-9a-f]{64}").matches(bindingId))
        // The activation day is the local date in the config zone: 23:30 UTC in a UTC+3 zone falls
        // on the next calendar day.
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.of(config.zone)).toLocalDate()
        // A binding id marks the period as coming from the api, otherwise it is manual; a null
        // until keeps the period open.
        val dayBook = DayBookCodec.encode(DayBook(config.zone, listOf(terms.copy(from = day)))).put("version", 2).put("formula", "azimuth-day-v2").put("revision", 1)
            .put("origin", JSONObject().put("kind", ORIGIN).put("activatedAt", at).put("historyFrom", at).put("previousSnapshotVersion", JSONObject.NULL))
            .put("sourcePeriods", JSONArray().put(JSONObject().put("id", PERIOD).put("from", at).put("until", JSONObject.NULL).put("source", if (bindingId == null) "manual" else "api").put("bindingId", bindingId ?: JSONObject.NULL).put("startEvidence", JSONObject.NULL).put("endEvidence", JSONObject.NULL)))
        val root = JSONObject().put("version", VERSION).put("config", JSONObject(ProductCodec.encodeConfig(config))).put("dayBook", dayBook)
            .put("categories", JSONArray(categories.map { JSONObject().put("id", it.id).put("name", it.name).put("hidden", it.hidden).put("rules", JSONArray(RecurringCosts.encode(it.rules))) }))
        // Every collection starts empty, so decode finds each key present.
        listOf("shifts", "orders", "outside", "shiftActions", "timeEvidence", "shiftProposals").forEach { root.put(it, JSONArray()) }
        // Decoding the serialized root yields the snapshot through the same path as stored JSON.
        return UnifiedSnapshotCodec.decode(root.toString())
    }

    /**
     * Returns null when the version differs from VERSION.
     */
    fun at(root: JSONObject): Long? = root.takeIf { it.number("version") == VERSION.toLong() }?.getJSONObject("dayBook")?.getJSONObject("origin")?.let { it.number("activatedAt") }

    fun validate(root: JSONObject) {
        val at = at(root) ?: return
        val dayBook = root.getJSONObject("dayBook"); val origin = dayBook.getJSONObject("origin")
        require(origin.string("kind") == ORIGIN && origin.number("historyFrom") == at && origin.isNull("previousSnapshotVersion"))
        // Only the first source period is checked.
        val period = dayBook.rows("sourcePeriods").first(); require(period.id("id") == PERIOD && period.number("from") == at && period.isNull("startEvidence"))
        period.optionalId("bindingId")?.let { require(Regex("[0-9a-f]{64}").matches(it)) }
        val activationDay = Instant.ofEpochMilli(at).atZone(ZoneId.of(dayBook.string("zone"))).toLocalDate()
        require(dayBook.rows("terms").first().date("from") == activationDay)
        dayBook.rows("records").forEach { require(it.date("day") >= activationDay) }
        root.rows("shifts").forEach { require(it.number("startedAt") >= at); it.rows("expenses").forEach { expense -> require(expense.number("createdAt") >= at) }; it.rows("incomes").forEach { income -> require(income.number("createdAt") >= at) } }
        root.rows("shiftActions").forEach { require(it.number("confirmedAt") >= at) }
        // Outside entries are checked against the activation day only when their source is manual.
        root.rows("outside").forEach { val incoming = it.getJSONObject("incoming"); require(incoming.string("source") != "manual" || incoming.date("day") >= activationDay) }
    }

    fun continuity(old: JSONObject, new: JSONObject) {
        val at = at(old) ?: return; require(at(new) == at)
        val oldBook = old.getJSONObject("dayBook"); val newBook = new.getJSONObject("dayBook")
        require(StorageJson.same(oldBook.getJSONObject("origin"), newBook.getJSONObject("origin")))
        // until is left out, so the period may later be closed without breaking continuity.
        listOf("id", "from", "source", "bindingId", "startEvidence").forEach { require(StorageJson.same(oldBook.rows("sourcePeriods").first()[it], newBook.rows("sourcePeriods").first()[it])) }
    }
    /**
     * In-progress orders are dated by receivedAt and others by completedAt; a null timestamp hides
     * the order.
     */
    fun visibleOrder(order: IncomingOrder, at: Long) = if (order.status == "in_progress") order.receivedAt != null && order.receivedAt >= at else order.completedAt != null && order.completedAt >= at

    fun addRecurring(value: UnifiedSnapshot, days: List<DayEarnings>, now: Long): List<DayEarnings> {
        val at = at(value.toJson()) ?: return days
        val charges = RecurringCosts.timedCharges(value.reads.snapshot.categories, at, now, requireNotNull(value.reads.snapshot.config).zone).groupBy { it.day }
        // Charge-only days get empty earnings, and the map sum lets real days replace them;
        // charges of 100 and 50 on one day add 150 to other.
        return (charges.mapValues { DayEarnings(it.key, emptyList(), null, null, DayCosts(it.key)) } + days.associateBy { it.day }).values.sortedBy { it.day }.map { day ->
            day.copy(dated = day.dated.copy(other = day.dated.other + charges[day.day].orEmpty().fold(BigDecimal.ZERO) { total, charge -> total + BigDecimal.valueOf(charge.amount) }))
        }
    }
}
