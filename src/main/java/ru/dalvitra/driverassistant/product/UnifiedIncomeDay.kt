/*
 * Holds one day's income and review state, combining an API amount with an optional manual amount.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate

data class UnifiedIncomeDay(
    val day: LocalDate,
    val api: BigDecimal?,
    val periods: String,
    val manualApplicable: Boolean,
    val reviewText: String?,
    val preliminary: Boolean,
    val legacyShiftId: String? = null
) {
    val needsReview: Boolean get() = reviewText != null
    /**
     * If manual income does not apply, the API value is returned. Otherwise a null manual amount
     * gives null, and manual 500 with API 1200 gives 1700.
     */
    fun total(manual: Long?): BigDecimal? =
        if (!manualApplicable) api else manual?.toBigDecimal()?.plus(api ?: BigDecimal.ZERO)
}
