/*
 * Holds a day's proposed rent and an optional manual value, both non-negative.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayRent(
    val day: LocalDate,
    val proposed: Long,
    val manual: Long? = null,
    val checked: Boolean = false,
) {
    init { require(proposed >= 0 && (manual == null || manual >= 0)) }
    /**
     * A manual value replaces the proposal, even when it is zero.
     */
    val amount: Long get() = manual ?: proposed
}
