/*
 * Assigns imported orders to shifts and derives per-shift figures from the result. bind first
 * frees stale assignments, then links each free order to the one shift it fits. Both steps depend
 * on fits, which uses terminal and overlap. count, partial and workMillis then read the bound
 * snapshot.
 */
package ru.dalvitra.driverassistant.product

/** Binds imported orders to shifts; orders that fit more than one shift stay unassigned. */
object OrderAttribution {
    /**
     * An order counts only once it is out of progress, has both timestamps and finished no later
     * than now.
     */
    fun terminal(o: IncomingOrder, now: Long): Boolean =
        o.status != "in_progress" && o.receivedAt != null && o.completedAt != null && o.completedAt <= now

    fun fits(state: ProductSnapshot, shift: Shift, order: IncomingOrder, now: Long): Boolean {
        if (!terminal(order, now)) return false
        val started = requireNotNull(order.receivedAt)
        val finished = requireNotNull(order.completedAt)
        if (!OrderImport.fitsInterval(shift, order.id, started, finished, now)) return false
        val shiftEnd = shift.endedAt
        // An order running past the end of a closed shift is refused when that overflow stretch,
        // from shiftEnd to finished, overlaps any other shift; an open shift is measured up to
        // now.
        if (shiftEnd != null && finished > shiftEnd && state.shifts.any {
                it.id != shift.id && overlap(shiftEnd, finished, it.startedAt, it.endedAt ?: now)
            }) return false
        // The order is also refused when it overlaps another unaccepted order already on this
        // shift; accepted orders and the order itself are ignored.
        return state.orders.none {
            it.shiftId == shift.id && it.accepted == null && it.incoming.id != order.id &&
                it.incoming.receivedAt != null && it.incoming.completedAt != null &&
                overlap(started, finished, it.incoming.receivedAt!!, it.incoming.completedAt!!)
        }
    }

    fun bind(input: ProductSnapshot, now: Long, releaseInvalid: Boolean = true): ProductSnapshot {
        val released = input.orders.map { entry ->
            val shift = input.shifts.find { it.id == entry.shiftId }
            // Accepted entries and entries whose shift no longer exists stay as they are. An
            // unaccepted entry that no longer fits is freed and marked manual, so the automatic
            // pass below skips it.
            if (!releaseInvalid || entry.accepted != null || shift == null || fits(input, shift, entry.incoming, now)) entry
            else entry.copy(shiftId = null, manualAssignment = true)
        }
        val snapshot = input.copy(orders = released)
        // Only an order that fits exactly one shift is linked; zero or several candidates leave it
        // unassigned.
        val automatic = snapshot.orders.filter { it.accepted == null && it.shiftId == null && !it.manualAssignment }
            .mapNotNull { entry ->
                snapshot.shifts.filter { fits(snapshot, it, entry.incoming, now) }.singleOrNull()?.let { entry.incoming.id to it.id }
            }.toMap()
        val linked = snapshot.orders.map { entry ->
            val id = automatic[entry.incoming.id] ?: return@map entry
            entry.copy(shiftId = id)
        }
        val bound = snapshot.copy(orders = linked)
        // Rechecks each new link against the bound snapshot. Two orders auto-linked to the same
        // shift with overlapping times each see the other in fits, so both are unlinked again.
        return bound.copy(orders = bound.orders.map { entry ->
            if (!automatic.containsKey(entry.incoming.id)) return@map entry
            val shift = bound.shifts.single { it.id == entry.shiftId }
            if (fits(bound, shift, entry.incoming, now)) entry else entry.copy(shiftId = null)
        })
    }

    /**
     * Parsed as (standalone and no reported income) or any pending order on the shift.
     */
    fun incomplete(state: ProductSnapshot, shift: Shift): Boolean =
        shift.standalone && shift.reportedIncome == null || partial(state, shift)

    fun partial(state: ProductSnapshot, shift: Shift): Boolean =
        state.orders.any { it.shiftId == shift.id && it.pending }

    /**
     * Joins non-cancelled trip ids with the ids of completed unaccepted orders on the shift, so an
     * order that shares a trip's id is counted once.
     */
    fun count(state: ProductSnapshot, shift: Shift): Int =
        (shift.trips.filterNot { it.cancelled }.map { it.id } + state.orders.mapNotNull {
            it.incoming.id.takeIf { _ -> it.shiftId == shift.id && it.accepted == null && it.incoming.status == "completed" }
        }).distinct().size

    fun workMillis(state: ProductSnapshot, shift: Shift, now: Long): Long {
        // Standalone shifts return here, so for every other shift only a pending order leads to
        // the estimate below.
        if (shift.standalone || !incomplete(state, shift)) return shift.workMillis(now)
        // A closed shift ends at the latest of its start, its last trip completion and the last
        // completion of a fitting unaccepted order; an open shift ends at now.
        val end = if (shift.endedAt == null) now else maxOf(
            shift.startedAt, shift.trips.maxOfOrNull { it.completedAt } ?: shift.startedAt,
            state.orders.filter { it.shiftId == shift.id && it.accepted == null && fits(state, shift, it.incoming, now) }
                .mapNotNull { it.incoming.completedAt }.maxOrNull() ?: shift.startedAt)
        return shift.activeBetween(shift.startedAt, end)
    }

    /**
     * Intervals are half-open, so overlap(10, 20, 20, 30) is false. A zero-length interval
     * overlaps when its point lies inside the other, so overlap(20, 20, 20, 30) is true, and two
     * points overlap only when equal.
     */
    fun overlap(a1: Long, a2: Long, b1: Long, b2: Long): Boolean =
        if (a1 == a2 && b1 == b2) a1 == b1 else if (a1 == a2) a1 in b1..<b2 else if (b1 == b2) b1 in a1..<a2 else a1 < b2 && b1 < a2
}
