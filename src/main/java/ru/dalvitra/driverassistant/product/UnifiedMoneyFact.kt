/*
 * Holds one money fact of a given kind. It carries optional shift, day and source links, income
 * and cost amounts, and three flags with defaults.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class UnifiedMoneyFact(
    val kind: String,
    val id: String,
    val shiftId: String?,
    val day: LocalDate?,
    val source: String?,
    val income: FinanceAmount,
    val costs: FinanceAmount,
    val needsWork: Boolean = false,
    val incomeApplicable: Boolean = true,
    val workContextKnown: Boolean = false
)
