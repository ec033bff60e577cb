/*
 * Attaches to each finished shift the single order still running when it ended, and detaches it
 * once the order is reassigned to another shift. bind threads the updated snapshot through the
 * loop, so a link made for one shift keeps that order from becoming another shift's last order.
 */
package ru.dalvitra.driverassistant.product

object LastOrder {
    fun bind(state: ProductSnapshot, now: Long): ProductSnapshot {
        var current = state
        state.shifts.filter { it.retainLastOrder && it.lastOrderId == null }.forEach { shift ->
            val end = requireNotNull(shift.endedAt)
            // A candidate is an unaccepted, not manually assigned yandex_fleet order received
            // during the shift and completed after the shift ended but by now, with no pause
            // ending after its receipt and no trip completed after it.
            val candidates = current.orders.filter { entry -> entry.incoming.let { item -> item.source == "yandex_fleet" && !entry.manualAssignment && entry.accepted == null && (entry.shiftId == null || entry.shiftId == shift.id) && item.receivedAt != null && item.receivedAt >= shift.startedAt && item.receivedAt < end && item.status != "in_progress" && item.completedAt != null && item.completedAt > end && item.completedAt <= now && shift.pauses.none { pause -> pause.start < end && (pause.end ?: end) > item.receivedAt && (pause.end ?: end) > pause.start } && shift.trips.none { trip -> trip.completedAt > item.receivedAt } && current.shifts.none { other -> other.id != shift.id && other.lastOrderId == item.id } } }
            // No candidate, or several, leaves the shift unlinked.
            val order = candidates.singleOrNull() ?: return@forEach
            // Receipt inside another non-standalone shift also blocks the link, and an open shift
            // counts as never ending.
            val ambiguous = current.shifts.any { other -> other.id != shift.id && !other.standalone && order.incoming.receivedAt!! >= other.startedAt && order.incoming.receivedAt!! < (other.endedAt ?: Long.MAX_VALUE) }
            if (ambiguous) return@forEach
            current = current.copy(shifts = current.shifts.map { item -> if (item.id == shift.id) item.copy(lastOrderId = order.incoming.id) else item }, orders = current.orders.map { entry -> if (entry.incoming.id == order.incoming.id) entry.copy(shiftId = shift.id) else entry })
        }
        return current
    }

    fun releaseMoved(state: ProductSnapshot): ProductSnapshot = state.copy(shifts = state.shifts.map { shift ->
        val entry = state.orders.firstOrNull { it.incoming.id == shift.lastOrderId }
        if (entry != null && !entry.manualAssignment && entry.shiftId != null && entry.shiftId != shift.id)
            shift.copy(retainLastOrder = false, lastOrderId = null)
        else shift
    })
}
