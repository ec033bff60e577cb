/*
 * Works out which shift an outside operation belongs to, then flags entries needing review and
 * shifts with pending updates. destination is the core that the other functions call, and
 * hasUpdates also asks ShiftUpdates.target about orders. No state is kept; every call reads the
 * given snapshot.
 */
package ru.dalvitra.driverassistant.product

import java.util.UUID

object ShiftBonuses {
    fun destination(state: ProductSnapshot, op: OutsideOperation): String? {
        if (!op.active) return null
        // Fleet operations follow their matched order: no match, several matches or a manual
        // assignment give null.
        if (op.source == "yandex_fleet") {
            val entry = state.orders.singleOrNull { it.incoming.id == op.orderId } ?: return null
            if (entry.manualAssignment) return null
            return entry.shiftId?.takeIf { id -> state.shifts.any { it.id == id && !it.standalone } }
        }
        if (op.kind != "bonus" || op.accruedAt == null || op.shiftId == null || op.orderId != null) {
            return null
        }
        // An unknown shift id is still returned so issue can report the missing shift.
        val shift = state.shifts.singleOrNull { it.id == op.shiftId } ?: return op.shiftId
        if (shift.standalone) return null
        val accruedAt = op.accruedAt
        // The window is inclusive, and an open shift has no end bound: with start 1000 and end
        // 2000, accrual at 2000 keeps the id, while 2001 gives null.
        return op.shiftId.takeIf {
            accruedAt >= shift.startedAt && shift.endedAt?.let { ended -> accruedAt <= ended } != false
        }
    }

    fun targets(state: ProductSnapshot, entry: OutsideEntry): Set<String> =
        setOfNotNull(entry.acceptedShiftId, destination(state, entry.incoming))

    fun issue(state: ProductSnapshot, op: OutsideOperation): String? {
        if (op.source == "yandex_fleet") return null
        val shiftId = destination(state, op)
        if (shiftId != null && state.shifts.none { it.id == shiftId }) return "Связанная смена не найдена"
        return if (op.onHand() != null && op.clean() != null) null
        else "Недостаточно данных о комиссиях или налогах"
    }

    fun needsReview(state: ProductSnapshot, entry: OutsideEntry): Boolean =
        entry.pending || entry.acceptedShiftId != destination(state, entry.incoming)

    /**
     * An entry counts for a shift through its accepted or its computed shift, so entries moving
     * away from this shift show too.
     */
    fun pending(state: ProductSnapshot, shiftId: String): List<OutsideEntry> =
        state.outside.filter { needsReview(state, it) && shiftId in targets(state, it) }

    fun hasUpdates(state: ProductSnapshot, shiftId: String, now: Long): Boolean =
        state.orders.any { it.pending && ShiftUpdates.target(state, it, now) == shiftId } ||
            pending(state, shiftId).isNotEmpty()

    /**
     * Accrual is one ms before shift end, clamped to the start, or now for an open shift, so it
     * falls inside destination's window.
     */
    fun mock(shift: Shift, now: Long) = OutsideOperation(
        "mock:bonus:${UUID.randomUUID()}",
        1,
        "bonus",
        OutsideOperations.today(shift.endedAt?.minus(1)?.coerceAtLeast(shift.startedAt) ?: now, shift.config.zone).toString(),
        10_000,
        "mock",
        "",
        shift.id,
        null,
        0,
        0,
        0,
        0,
        null,
        shift.endedAt?.minus(1)?.coerceAtLeast(shift.startedAt) ?: now,
        now,
    )
}
