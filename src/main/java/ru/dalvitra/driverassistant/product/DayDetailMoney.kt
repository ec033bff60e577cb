package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

internal fun amountPercent(
    amount: BigDecimal?,
    base: BigDecimal?,
): String? {
    // A missing, zero or negative base yields null instead of dividing.
    if (amount == null || base == null || base.signum() <= 0) return null
    // Example: 25 of 200 gives 12.50, shown as "12,5%".
    val percent = amount.multiply(BigDecimal(100))
        .divide(base, 2, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')
    return "$percent%"
}

internal fun amountPercent(
    amount: FinanceAmount,
    base: FinanceAmount,
): String? =
    if (amount.complete && base.complete) amountPercent(amount.known, base.known) else null
