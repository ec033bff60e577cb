/*
 * Formats kopeck amounts as whole rubles with ru-RU grouping and computes a shift's earnings per
 * hour.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

fun money(kopecks: Long): String = money(kopecks.toBigDecimal())

// Rounds a decimal amount half up to whole kopecks.
fun kopecks(value: BigDecimal): Long = value.setScale(0, RoundingMode.HALF_UP).longValueExact()
fun signedOperationMoney(value: BigDecimal?): String =
    value?.let { (if (it.signum() > 0) "+" else if (it.signum() < 0) "−" else "") + money(it.abs()) } ?: "—"

fun money(kopecks: BigDecimal): String =
    NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
        .format(kopecks.movePointLeft(2).setScale(0, RoundingMode.HALF_UP)) + " ₽"

fun Shift.resultHourly(now: Long, finance: ShiftFinance = finances(now)): BigDecimal? {
    // Null when the duration is zero or negative or the income is unknown; calculatedWorkMillis
    // wins over elapsed work time.
    val millis = (finance.calculatedWorkMillis ?: workMillis(now)).takeIf { it > 0 && finance.incomeKnown } ?: return null
    val money = if (standalone) finance.clean else finance.onHand
    // Scales to an hour, e.g. 120000 over 7 200 000 ms gives 60000 per hour, kept to 12 decimals.
    return money.multiply(BigDecimal(60L * 60 * 1000))
        .divide(BigDecimal.valueOf(millis), 12, RoundingMode.HALF_UP)
}

fun compactDuration(millis: Long): String {
    val value = millis.coerceAtLeast(0)
    // 5 430 000 ms gives "1 ч 30 мин"; negative input shows zeros.
    return "${value / 3_600_000} ч ${(value / 60_000) % 60} мин"
}
