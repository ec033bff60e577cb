/*
 * Validates a past insurance cost: the period must be daily or monthly, the amount must be between
 * 0 and 100,000,000, and the date must parse as a year-month for monthly or a full date otherwise.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import java.time.YearMonth

data class HistoricalInsurance(val date: String, val period: String, val amount: Long) {
    init {
        // A malformed date throws a parse exception rather than this message; the non-null checks
        // only force the parse.
        require(
            period in listOf("daily", "monthly") &&
                amount in 0..100_000_000 &&
                if (period == "monthly") YearMonth.parse(date) != null else LocalDate.parse(date) != null
        ) { "Проверьте историческую стоимость страховки" }
    }
}
