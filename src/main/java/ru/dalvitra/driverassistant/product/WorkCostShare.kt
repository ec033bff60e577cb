/*
 * Carries costs, kinds marked unknown, optional work and search milliseconds, and a preliminary
 * flag.
 */
package ru.dalvitra.driverassistant.product

data class WorkCostShare(
    val costs: WorkCosts = WorkCosts.ZERO,
    val unknown: Set<WorkCostKind> = emptySet(),
    val workMillis: Long? = null,
    val searchMillis: Long? = null,
    val preliminary: Boolean = false
)
