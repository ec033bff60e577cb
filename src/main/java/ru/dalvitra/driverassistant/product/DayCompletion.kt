package ru.dalvitra.driverassistant.product

import java.time.LocalDate

/**
 * endOdometer and mileage are nullable, and mileage defaults to null when omitted.
 */
data class DayCompletion(
    val expected: Shift,
    val book: DayBook,
    val endedAt: Long,
    val endOdometer: Long?,
    val incomes: Map<LocalDate, Long?>,
    val mileage: Map<LocalDate, Long>? = null,
)
