package ru.dalvitra.driverassistant.product

/**
 * Immutable snapshot of the driver's product state, optionally carrying the legacy snapshot it was
 * derived from.
 */
data class ProductSnapshot(
    val config: DriverConfig?,
    val shifts: List<Shift>,
    val orders: List<OrderEntry> = emptyList(),
    val drafts: Map<String, String> = emptyMap(),
    val categories: List<ExpenseCategory> = emptyList(),
    val notices: List<ProductNotice> = emptyList(),
    val outside: List<OutsideEntry> = emptyList(),
    val dayBook: DayBook? = null,
    val unified: UnifiedSnapshot? = null,
    val restorePending: Set<String> = emptySet(),
    val legacy: ProductSnapshot? = null,
    val legacyCutover: Long? = null,
    val legacyFinance: LegacyFinance? = null,
    internal val fleetDisplay: Map<String, FleetDisplay> = emptyMap(),
)
