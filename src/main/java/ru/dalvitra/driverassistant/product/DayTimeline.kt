/*
 * Merges legacy snapshot events, shift history, orders and outside operations into one time-sorted
 * event list for a product, which day and shift then filter. All sources write into one map keyed
 * by event key, so a later write replaces an earlier one. With unified accounting, only orders and
 * operations confirmed from the API pass, and shift history adds only payments and income.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

object DayTimeline {
    fun events(state: ProductSnapshot, now: Long): List<DayEvent> {
        // Keyed by event key; a later write with the same key replaces the entry.
        val events = linkedMapOf<String, DayEvent>()
        val facts = state.unified?.let { UnifiedDayAccounting.calculate(it, now).facts }
        // When unified accounting is present, only orders and operations it confirmed from the API are shown
        val apiOrders = facts?.filter { it.kind == "order" && it.incomeApplicable && it.source == "api" }?.associateBy { it.id }
        val apiOperations = facts?.filter { it.kind == "operation" && it.source == "api" }?.associateBy { it.id }
        val legacy = state.legacy
        // Events of the legacy snapshot go in first, so the steps below may override them.
        legacy?.let {old ->
            events(old, now).forEach { events[it.event.key] = it }
        }
        // Shifts already present in the legacy snapshot were taken from there
        state.shifts.filter { shift -> legacy?.shifts?.none{it.id == shift.id} != false }.forEach { shift ->
            shift.history(state).mapNotNull { raw ->
                when (raw) {
                    is ShiftEvent.Order -> {
                        // Falls back to "legacy" when no product order has this id.
                        val source = state.orders.firstOrNull { it.incoming.id == raw.value.id }?.incoming?.source ?: "legacy"
                        state.financialOrder(IncomingOrder.fromTrip(raw.value, source))?.let(ShiftEvent::PartialOrder)
                    }
                    is ShiftEvent.PartialOrder -> state.financialOrder(raw.value)?.let(ShiftEvent::PartialOrder)
                    is ShiftEvent.Bonus -> state.financialOperation(raw.value)?.let(ShiftEvent::Bonus)
                    else -> raw
                }
            }
                .filter{state.unified == null || it is ShiftEvent.Payment || it is ShiftEvent.Income}.forEach { event ->
                    events[event.key] = DayEvent(event, shift.id, event.at)
                }
        }
        state.orders.forEach { order ->
            (if (state.unified == null) order.accepted else order.incoming)?.let { state.financialOrder(it) }
                ?.takeIf{it.status != "in_progress" && (apiOrders == null || apiOrders.containsKey(it.id))}?.let { value ->
                val event = ShiftEvent.PartialOrder(value)
                // Without unified accounting, an order never overwrites an event already stored
                // under its key.
                if (state.unified != null || event.key !in events) events[event.key] = DayEvent(event, order.shiftId, value.completedAt)
            }
        }
        // Completion time per order id, used below to date bonuses that are tied to an order.
        val completed = events.values.mapNotNull {
            when(val event=it.event){
                is ShiftEvent.PartialOrder -> event.value.id to event.value.completedAt
                is ShiftEvent.Order -> event.value.id to event.value.completedAt
                else -> null
            }
        }.toMap()
        state.outside.forEach { selected ->
            (if (state.unified == null) selected.accepted else selected.incoming)?.let { state.financialOperation(it) }
                ?.takeIf{it.active && it.source == "yandex_fleet" && (apiOperations == null || apiOperations.containsKey(it.id))}?.let { value ->
                val event = ShiftEvent.Bonus(value)
                val orderId = value.orderId
                // Null when the linked order has no order event.
                val at = if (orderId == null) value.accruedAt else completed[orderId]
                val shift = orderId?.let{id->state.orders.singleOrNull { it.incoming.id == id }?.shiftId}
                // Without unified accounting, an existing event is kept and only its time is
                // refreshed; the shift falls back to the existing entry's.
                events[event.key] = DayEvent(if (state.unified != null) event else events[event.key]?.event ?: event, shift ?: events[event.key]?.shiftId, at)
            }
        }
        // Newest first, with untimed events last; at equal times orders come before other events,
        // then the key breaks ties.
        return events.values.sortedWith(compareByDescending<DayEvent>{it.at ?: Long.MIN_VALUE}.thenBy{if(it.event is ShiftEvent.Order || it.event is ShiftEvent.PartialOrder) 0 else 1}.thenBy{it.event.key})
    }

    /**
     * Throws when config is null and some event has a time.
     */
    fun day(state: ProductSnapshot, day: LocalDate, now: Long): List<DayEvent> =
        events(state, now).filter { event -> event.at?.let { OutsideOperations.today(it, requireNotNull(state.config).zone) } == day }

    fun shift(state: ProductSnapshot, id: String, now: Long): List<DayEvent> =
        events(state, now).filter { it.shiftId == id }
}
