/*
 * Holds one previewed maintenance edit: source state, target ids, payment, resulting shifts and
 * both balances.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class MaintenancePreview(
    val source: ProductSnapshot,
    val shiftId: String,
    val expenseId: String,
    val payment: Expense?,
    val after: List<Shift>,
    val balanceBefore: BigDecimal,
    val balanceAfter: BigDecimal,
)
