/*
 * Handles operations that arrive outside shifts. receive merges a source's operation into the
 * snapshot's outside list by id and revision. apply turns a pending entry into an accepted one
 * when no shift needs recalculation. totals sums accepted, active entries that are not bound to a
 * shift, together with insurance months. Each entry holds the latest incoming revision, the
 * accepted version and an optional shift id. encode and decode give the JSON form of entries.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

/** Операции вне смен: приём, подтверждение, итоги за период и JSON-формат. */
object OutsideOperations {
    /**
     * Converts epoch milliseconds to the calendar date in the named zone; receive uses this to
     * check accruedAt against the operation's day.
     */
    fun today(now: Long, zone: String): LocalDate =
        Instant.ofEpochMilli(now).atZone(ZoneId.of(zone)).toLocalDate()

    fun totals(state: ProductSnapshot, from: LocalDate, until: LocalDate, now: Long): OutsideTotals {
        // Only entries without a shift binding and with an accepted version count. They are
        // resolved to financial operations, kept when active, and kept when their financial day
        // lies in [from, until). For example, from 1 March until 1 April includes 31 March but not
        // 1 April.
        val ledger = state.outside.filter { it.acceptedShiftId == null }.mapNotNull { it.accepted }
            .mapNotNull { state.financialOperation(it) }
            .filter { it.active && state.financialDay(it).let { day -> day != null && day >= from && day < until } }
        // An insurance month counts when its last day falls in the same half-open range; its
        // outside amount is subtracted from clean and added to costs.
        val months = InsuranceLedger.months(state, now)
        val insurance = months.filter { YearMonth.parse(it.month).atEndOfMonth() in from..<until }
            .fold(BigDecimal.ZERO) { sum, month -> sum + month.outside }
        // For yandex_fleet the known-amount variants are used, and for other sources the plain
        // ones; missing values count as zero. The flag is set when any entry lacks onHand or
        // clean.
        return OutsideTotals(
            ledger.sumOf { if (it.source == "yandex_fleet") it.knownOnHand() ?: BigDecimal.ZERO else it.onHand() ?: BigDecimal.ZERO },
            -insurance + ledger.sumOf { if (it.source == "yandex_fleet") it.knownClean() ?: BigDecimal.ZERO else it.clean() ?: BigDecimal.ZERO },
            ledger.any { it.onHand() == null || it.clean() == null },
            insurance + ledger.sumOf { it.costs() ?: BigDecimal.ZERO },
        )
    }

    /** Принимает операцию от источника; устаревшие ревизии игнорируются, повтор той же ревизии должен совпадать. */
    fun receive(state: ProductSnapshot, op: OutsideOperation, now: Long = System.currentTimeMillis(), reconcile: Boolean = true): ProductSnapshot {
        require(op.source in listOf("mock", "yandex_fleet"))
        // A null deliveredAt passes; otherwise it must not be later than now.
        require(op.deliveredAt?.let { it <= now } != false) { "Время доставки находится в будущем" }
        // The date of accruedAt must equal op.day. For yandex_fleet it is computed in UTC;
        // otherwise in the zone of the shift with op.shiftId, falling back to the snapshot config
        // zone, which must then exist.
        op.accruedAt?.let { require(today(it, if (op.source == "yandex_fleet") "UTC" else state.shifts.firstOrNull { shift -> shift.id == op.shiftId }?.config?.zone ?: requireNotNull(state.config).zone).toString() == op.day) { "Дата и время начисления не совпадают" } }
        val old = state.outside.find { it.incoming.id == op.id }
        if (old != null) {
            // An id reused by another source fails. An older revision leaves the state unchanged,
            // and an equal revision must be identical and is a no-op.
            require(old.incoming.source == op.source); if (op.revision < old.incoming.revision) return state; if (op.revision == old.incoming.revision) { require(op == old.incoming); return state }
        }
        val destination = ShiftBonuses.destination(state, op)
        // A new operation is accepted at once only when no destination shift is found. A newer
        // revision keeps the previous accepted version and binding, so it stays pending.
        val shouldApply = old == null && destination == null
        val merged = OutsideEntry(op, old?.accepted ?: if (shouldApply) op else null, old?.acceptedShiftId ?: if (shouldApply) destination else null)
        // Replaces any entry with the same id and appends the merged one at the end.
        val updated = state.copy(outside = state.outside.filterNot { it.incoming.id == op.id } + merged)
        return if (reconcile) AutomaticUpdates.reconcile(updated, now) else updated
    }

    /** Подтверждает входящую операцию, если она не требует пересчёта смены и не изменилась с момента открытия. */
    fun apply(state: ProductSnapshot, expected: OutsideEntry): OutsideEntry {
        // A stored shift binding or a found destination makes apply refuse.
        val destination = expected.acceptedShiftId
            ?: ShiftBonuses.destination(state, expected.incoming)
        require(destination == null) { "Начисление требует общего пересчёта смены" }
        val old = state.outside.filter { it.incoming.id == expected.incoming.id }
        // Rejects the entry unless it is pending and equal to the only stored entry with its id,
        // which catches changes made since it was opened.
        require(expected.pending && old.size == 1 && old.single() == expected) { "Операция изменилась. Откройте её заново" }
        // Only the entry is returned; the caller must put it into the snapshot.
        return expected.copy(accepted = expected.incoming)
    }

    /**
     * Nulls are written as JSON null so that decode's isNull checks restore them.
     */
    fun encode(entry: OutsideEntry) = JSONObject()
        .put("incoming", encodeOperation(entry.incoming)).put("acceptedShiftId", entry.acceptedShiftId ?: JSONObject.NULL)
        .put("accepted", entry.accepted?.let(::encodeOperation) ?: JSONObject.NULL).toString()

    fun decode(text: String): OutsideEntry { val j = JSONObject(text); return OutsideEntry(decodeOperation(j.getJSONObject("incoming")), if (j.isNull("accepted")) null else decodeOperation(j.getJSONObject("accepted")), if (!j.isNull("acceptedShiftId")) j.getString("acceptedShiftId") else null) }

    /**
     * active and exactAmount are written only for yandex_fleet. decodeOperation reads active only
     * for that source and otherwise uses true.
     */
    internal fun encodeOperation(o: OutsideOperation) = JSONObject().put("id", o.id).put("revision", o.revision).put("kind", o.kind)
        .put("day", o.day).put("amount", o.amount).put("source", o.source).put("comment", o.comment).put("shiftId", o.shiftId ?: JSONObject.NULL)
        .put("orderId", o.orderId ?: JSONObject.NULL).put("aggregator", o.aggregator ?: JSONObject.NULL).put("park", o.park ?: JSONObject.NULL).put("tax", o.tax ?: JSONObject.NULL).put("unpaidTax", o.unpaidTax ?: JSONObject.NULL)
        .put("included", o.includedInOrder ?: JSONObject.NULL).put("accruedAt", o.accruedAt ?: JSONObject.NULL).put("deliveredAt", o.deliveredAt ?: JSONObject.NULL)
    .apply { if (o.source == "yandex_fleet") put("active", o.active).put("exactAmount", o.exactAmount) }

    /**
     * Arguments are positional, so their order must match the OutsideOperation constructor.
     */
    internal fun decodeOperation(o: JSONObject) = OutsideOperation(
        o.getString("id"), o.getLong("revision"), o.getString("kind"), o.getString("day"), o.getLong("amount"), o.getString("source"), o.getString("comment"),
        if (!o.isNull("shiftId")) o.getString("shiftId") else null, if (!o.isNull("orderId")) o.getString("orderId") else null,
        if (!o.isNull("aggregator")) o.getLong("aggregator") else null, if (!o.isNull("park")) o.getLong("park") else null,
        if (!o.isNull("tax")) o.getLong("tax") else null, if (!o.isNull("unpaidTax")) o.getLong("unpaidTax") else null,
        if (o.isNull("included")) null else o.getBoolean("included"), if (!o.isNull("accruedAt")) o.getLong("accruedAt") else null,
        if (!o.isNull("deliveredAt")) o.getLong("deliveredAt") else null,
        if (o.getString("source") == "yandex_fleet") o.getBoolean("active") else true,
        if (!o.isNull("exactAmount")) o.getString("exactAmount") else null,
    )
}
