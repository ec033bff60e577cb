/*
 * A labelled money row whose amount reads value.known; extra defaults to false.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class DetailMoneyRow(
    val label: String,
    val value: FinanceAmount,
    val extra: Boolean = false,
) {
    val amount: BigDecimal? get() = value.known
}
