/*
 * Carries a shift's computed finance, its projected orders, summed money components with
 * completeness flags, and distance and work-time figures.
 */
package ru.dalvitra.driverassistant.product

data class ShiftProjectionResult(
    val finance: ShiftFinance,
    val orders: List<IncomingOrder>,
    val gross: KnownMoney,
    val aggregator: KnownMoney,
    val park: KnownMoney,
    val tax: KnownMoney,
    val orderMeters: Long?,
    val totalMeters: Long,
    val workMillis: Long,
    val taxExcluded: Boolean = false,
    val knownMeters: Long? = null,
)
