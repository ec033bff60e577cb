/*
 * Holds work costs split per shift and per order, with day and shift residuals, and answers
 * lookups by id by merging every keyed share that carries that id.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class UnifiedWorkCostProjection(
    val days: List<DayEarnings>,
    val byShift: Map<ShiftCostKey, WorkCostShare>,
    val byOrder: Map<OrderCostKey, WorkCostShare>,
    val dayResidual: Map<LocalDate, WorkCosts>,
    val shiftResidual: Map<ShiftCostKey, WorkCosts>,
) {
    /**
     * Null timings stay null unless some part has one, so an empty list gives zero costs, no
     * unknowns, null times and not preliminary.
     */
    private fun sum(parts: List<WorkCostShare>): WorkCostShare = WorkCostShare(
        costs = parts.fold(WorkCosts.ZERO) { acc, part -> acc + part.costs },
        unknown = parts.flatMap { it.unknown }.toSet(),
        workMillis = parts.mapNotNull { it.workMillis }.takeIf { it.isNotEmpty() }?.sum(),
        searchMillis = parts.mapNotNull { it.searchMillis }.takeIf { it.isNotEmpty() }?.sum(),
        preliminary = parts.any { it.preliminary },
    )

    /**
     * Several keys can share an id, and all their shares merge; an id with no match yields the
     * empty share.
     */
    fun shift(id: String): WorkCostShare = sum(byShift.filterKeys { it.id == id }.values.toList())

    fun order(id: String): WorkCostShare = sum(byOrder.filterKeys { it.id == id }.values.toList())
}
