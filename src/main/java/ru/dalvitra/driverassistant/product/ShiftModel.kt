/*
 * Parses ruble input and builds a weekly shift summary. Amounts are whole hundredths, capped at
 * MAX_MONEY. ratio does rounded integer division. Weeks are keyed by the local Monday of a shift's
 * start time in the given zone.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

internal const val MAX_MONEY = 100_000_000L
internal const val FORMULA_VERSION = "azimuth-local-v2"
internal const val LEGACY_FORMULA_VERSION = "azimuth-local-v1"

/**
 * Computes amount × multiplier ÷ divisor, rounded HALF_UP to a whole number. For example, ratio(5,
 * 1, 2) = 3. A zero divisor or a result outside Long throws ArithmeticException, so callers guard
 * zero first.
 */
internal fun ratio(amount: Long, multiplier: Long, divisor: Long): Long =
    BigDecimal.valueOf(amount)
        .multiply(BigDecimal.valueOf(multiplier))
        .divide(BigDecimal.valueOf(divisor), 0, RoundingMode.HALF_UP)
        .longValueExact()

/**
 * Accepts only 1–7 plain digits, so signs, spaces and decimals are rejected. The value is
 * multiplied by 100, so "1500" becomes 150000. Seven nines pass the regex but exceed MAX_MONEY and
 * fail the range check, which throws IllegalArgumentException.
 */
internal fun parseRubles(text: String, allowZero: Boolean = true): Long {
    require(text.matches(Regex("[0-9]{1,7}"))) { "Введите сумму целыми рублями" }
    val minimum = if (allowZero) 0L else 1L
    val amount = text.toLong() * 100
    require(amount in minimum..MAX_MONEY) { "Сумма должна быть от ${if (allowZero) 0 else 1} до 1 000 000 ₽" }
    return amount
}

/**
 * Converts the instant to a local date in the zone and moves back to that week's Monday, or keeps
 * the date if it is a Monday. An unknown zone ID throws.
 */
private fun mondayOf(zone: String, millis: Long): LocalDate = Instant.ofEpochMilli(millis)
    .atZone(ZoneId.of(zone)).toLocalDate()
    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

// Uses the current week if it has shifts, otherwise the week of the latest shift.
fun summaryWeekStart(shifts: List<Shift>, now: Long, zone: String): LocalDate {
    val current = mondayOf(zone, now)
    // With no shifts, maxByOrNull yields null and the current week is used.
    if (shifts.any { mondayOf(zone, it.startedAt) == current }) return current
    return shifts.maxByOrNull { it.startedAt }?.let { mondayOf(zone, it.startedAt) } ?: current
}

fun periodSummary(shifts: List<Shift>, now: Long, zone: String): PeriodSummary {
    val start = summaryWeekStart(shifts, now, zone)
    val week = shifts.filter { mondayOf(zone, it.startedAt) == start }
    val completed = week.filter { it.endedAt != null }
    // Holds the summed work time of completed shifts only; it is the divisor for the hourly
    // figure.
    val active = completed.sumOf { it.workMillis(now) }
    val completedOnHand = completed.sumOf { it.onHand() }
    val formatter = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru-RU"))
    val label = "${start.format(formatter)} – ${start.plusDays(6).format(formatter)}"
    // onHand and clean cover every shift of the week, including open ones, while average and
    // hourly use completed shifts only. Three completed shifts totalling 100000 give an average of
    // 33333. 100000 over 7 200 000 ms gives 3 600 000 × 100000 ÷ 7 200 000 = 50000 per hour. Each
    // is null when its divisor would be zero.
    return PeriodSummary(
        weekLabel = label,
        onHand = week.sumOf { it.onHand() },
        clean = week.fold(BigDecimal.ZERO) { sum, shift -> sum + shift.finances(now).clean },
        completed = completed.size,
        average = if (completed.isEmpty()) null else ratio(completedOnHand, 1, completed.size.toLong()),
        hourly = if (active == 0L) null else ratio(completedOnHand, 3_600_000, active),
        best = completed.maxByOrNull { it.onHand() },
    )
}
