/*
 * Wraps trips, incoming orders, expenses, outside operations and manual incomes in one sealed
 * type, so each exposes a prefixed string key and an optional timestamp.
 */
package ru.dalvitra.driverassistant.product

sealed interface ShiftEvent {
    val key: String
    val at: Long?
    data class Order(val value: Trip) : ShiftEvent { override val key get() = "order:${value.id}"; override val at get() = value.completedAt }
    /**
     * Order and PartialOrder share the order prefix, so a Trip and an IncomingOrder with the same
     * id give equal keys.
     */
    data class PartialOrder(val value: IncomingOrder) : ShiftEvent { override val key get() = "order:${value.id}"; override val at get() = value.completedAt }
    /**
     * A createdAt of zero or below becomes null.
     */
    data class Payment(val value: Expense) : ShiftEvent { override val key get() = "expense:${value.id}"; override val at get() = value.createdAt.takeIf { it > 0 } }
    data class Bonus(val value: OutsideOperation) : ShiftEvent { override val key get() = "bonus:${value.id}"; override val at get() = value.accruedAt }
    data class Income(val value: ManualIncome) : ShiftEvent { override val key get() = "income:${value.id}"; override val at get() = value.createdAt }
}
