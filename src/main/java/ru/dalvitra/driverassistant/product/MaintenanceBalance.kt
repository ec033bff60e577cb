/*
 * Pairs available and provisional decimal amounts with a list of shifts.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class MaintenanceBalance(
    val available: BigDecimal,
    val provisional: BigDecimal,
    val shifts: List<Shift>
)
