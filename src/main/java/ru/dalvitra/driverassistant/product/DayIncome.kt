/*
 * Holds one day's income amount, which may be missing, and whether it is confirmed.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayIncome(
    val day: LocalDate,
    val amount: Long?,
    val confirmed: Boolean = false,
) {
    init {
        amount?.let { require(it in 0..100_000_000L) }
        // A confirmed income must have an amount.
        require(amount != null || !confirmed)
    }
}
