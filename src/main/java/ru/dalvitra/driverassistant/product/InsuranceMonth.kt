/*
 * Sums one month's monthly insurance payment against shift charges.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class InsuranceMonth(
    val month: String,
    val budget: BigDecimal,
    val allocated: BigDecimal,
    val remaining: BigDecimal,
    val finalized: Boolean,
) {
    /**
     * Leftover counts as outside only after finalization.
     */
    val outside: BigDecimal get() = if (finalized) remaining else BigDecimal.ZERO
}
