/*
 * Stores one day's entered income, its confirmation and a rent override, with range checks when
 * built.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayRecord(
    val day: LocalDate,
    val income: Long? = null,
    val confirmed: Boolean = false,
    val rentOverride: Long? = null,
    val rentChecked: Boolean = false,
) {
    init {
        require(day.year in 1970..9999)
        income?.let { require(it in 0..100_000_000L) }
        // Confirmation needs an income.
        require(income != null || !confirmed)
        // The override cap of 200,000,000 is twice the income cap.
        rentOverride?.let { require(it in 0..200_000_000L) }
    }
}
