/*
 * Groups a shift's finance with its available, charged and uncovered cost portions.
 */
package ru.dalvitra.driverassistant.product

data class AllocatedShift(
    val finance: ShiftFinance,
    val available: List<CostPortion>,
    val charged: List<CostPortion>,
    val uncovered: List<CostPortion>
)
