package ru.dalvitra.driverassistant.product

/**
 * The order map check comes first, so an eligible id missing from orders returns base unchanged.
 */
data class LegacyFinance(
    internal val orders: Map<String, IncomingOrder>,
    internal val operations: Map<String, OutsideOperation>,
    internal val eligibleOrders: Set<String>,
    internal val eligibleOperations: Set<String>,
    internal val reviewShifts: Set<String> = emptySet()
) {
    // Orders outside the index pass through; indexed ones only when eligible.
    internal fun order(base: IncomingOrder): IncomingOrder? = when {
        base.id !in orders -> base
        // Returns the indexed copy rather than base.
        base.id in eligibleOrders -> orders[base.id]
        else -> null
    }

    // Only "yandex_fleet" operations are filtered through the index.
    internal fun operation(base: OutsideOperation): OutsideOperation? =
        if (base.source != "yandex_fleet") base else operations[base.id]?.takeIf { base.id in eligibleOperations }
}
