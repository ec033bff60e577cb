/*
 * Immutable input describing an assignment's selected ids, target, new id, time span, pauses,
 * odometer readings, rent and option flags.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

/**
 * end and both odometer readings may be null; the boolean flags default to false and the insurance
 * fields to null.
 */
data class AssignmentRequest(
    val selected: Set<String>,
    val targetId: String?,
    val newId: String,
    val start: Long,
    val end: Long?,
    val pauses: List<Pause>,
    val startOdometer: Long?,
    val endOdometer: Long?,
    val rent: Long,
    val settingsConfirmed: Boolean = false,
    val historicalInsurance: HistoricalInsurance? = null,
    val insuranceAmount: BigDecimal? = null,
    val editClosed: Boolean = false,
    val convertStandalone: Boolean = false
)
