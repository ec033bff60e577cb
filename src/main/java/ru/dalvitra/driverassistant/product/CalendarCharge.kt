/*
 * A named charge in one category on one calendar day, with a Long amount.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class CalendarCharge(
    val categoryId: String,
    val name: String,
    val day: LocalDate,
    val amount: Long,
)
