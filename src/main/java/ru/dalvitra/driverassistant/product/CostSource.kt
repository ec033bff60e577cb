/*
 * One dated cost entry with id, kind, label and amount; shiftId is optional and defaults to null.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate

data class CostSource(
    val id: String,
    val kind: String,
    val label: String,
    val day: LocalDate,
    val amount: BigDecimal,
    val shiftId: String? = null,
)
