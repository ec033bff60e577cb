/*
 * Builds a shift's event timeline from projected orders, expenses, bonuses and incomes, newest
 * first, with undated events last and ties broken by key.
 */
package ru.dalvitra.driverassistant.product

fun Shift.history(state: ProductSnapshot? = null): List<ShiftEvent> {
    val orders = ShiftProjection.orders(state ?: ProductSnapshot(config, listOf(this)), this)
    // Bonus tax is zeroed under patent status, or when there are orders and all of them exclude
    // tax.
    val taxExcluded = config.taxStatus == "patent" || orders
        .let { it.isNotEmpty() && it.all(IncomingOrder::excludesTax) }
    return (
        orders.map { order ->
            order.tripOrNull()?.let(ShiftEvent::Order) ?: ShiftEvent.PartialOrder(order)
        } +
            expenses.map(ShiftEvent::Payment) +
            bonuses.map { ShiftEvent.Bonus(if (taxExcluded) it.copy(tax = 0L, unpaidTax = 0L) else it) } +
            incomes.map(ShiftEvent::Income)
        ).sortedWith(compareByDescending<ShiftEvent> { it.at ?: Long.MIN_VALUE }.thenBy { it.key })
}
