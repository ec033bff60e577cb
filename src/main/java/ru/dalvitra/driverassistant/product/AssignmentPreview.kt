/*
 * Immutable result of an assignment, pairing the source snapshot and request with the shift before
 * and after, included orders, balance and resulting config.
 */
package ru.dalvitra.driverassistant.product

/**
 * before may be null while after is required; ordersAfter falls back to the snapshot's orders.
 */
data class AssignmentPreview(
    val source: ProductSnapshot,
    val request: AssignmentRequest,
    val before: Shift?,
    val after: Shift,
    val included: List<OrderEntry>,
    val fund: MaintenanceBalance,
    val now: Long,
    val configAfter: DriverConfig,
    val bonusUpdates: ShiftUpdatesPreview? = null,
    val excluded: List<Trip> = emptyList(),
    /** Результирующий список заказов. */
    val ordersAfter: List<OrderEntry> = source.orders,
)
