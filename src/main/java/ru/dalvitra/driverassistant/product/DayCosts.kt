/*
 * Holds one day's cost and extra-income amounts, each defaulting to zero; construction throws
 * IllegalArgumentException when any of the four amounts is negative.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate

data class DayCosts(
    val day: LocalDate,
    val insurance: BigDecimal = BigDecimal.ZERO,
    val other: BigDecimal = BigDecimal.ZERO,
    val maintenance: BigDecimal = BigDecimal.ZERO,
    val additionalIncome: BigDecimal = BigDecimal.ZERO,
    val preliminary: Boolean = false,
) {
    init {
        require(listOf(insurance, other, maintenance, additionalIncome).all { it.signum() >= 0 })
    }
}
