/*
 * Builds display values for a day: a default operation time, a kilometre label, a status line and
 * a named cost breakdown.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min

fun dayOperationDefaultAt(
    day: LocalDate,
    zone: String,
    now: Long,
): Long {
    // Today keeps the current time; other days use noon in the zone.
    if (day == OutsideOperations.today(now, zone)) return now
    val noon = day.atTime(12, 0).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
    // For a future day, noon is after now, so now is returned.
    return min(now, noon)
}

/**
 * 12345 gives "12,345 км", and 10000 gives "10 км" because toPlainString avoids the "1E+1" form.
 */
fun dayKm(meters: Long) =
    "${
        BigDecimal.valueOf(meters).movePointLeft(3).stripTrailingZeros().toPlainString().replace('.', ',')
    } км"

fun dayStatus(day: DayEarnings) =
    when {
        // Checks run in order, so a missing income wins over the preliminary flag.
        day.incomeAfterCommissions == null -> "Доход ещё не указан"
        day.incomePreliminary -> "Предварительный доход"
        day.work.any { it.mileageSource in setOf(DayMileageSource.TIME_ESTIMATE, DayMileageSource.API_ESTIMATE) } ->
            "Доход подтверждён · пробег оценён"

        else -> "Доход подтверждён"
    }

fun dayCostValues(day: DayEarnings): Map<String, BigDecimal> {
    // The linked map keeps this key order for display, and a missing rent counts as 0.
    val result = linkedMapOf(
        "Аренда" to BigDecimal.valueOf(day.rent?.amount ?: 0),
        "Страховка" to day.dated.insurance,
        "Топливо" to day.energy,
        "ТО" to day.dated.maintenance,
        "Прочие расходы" to day.dated.other,
    )
    val legacy = day.legacy
    // Resets "Прочие расходы" so all values sum to costs minus legacy costs. For example, values
    // summing to 1250 with other 50, costs 2000 and no legacy give 800.
    if (day.unified != null) {
        val base =
            (result.getValue("Прочие расходы") + day.costs) - (legacy?.costs ?: BigDecimal.ZERO) -
                result.values.fold(BigDecimal.ZERO, BigDecimal::add)
        result["Прочие расходы"] = base
    }
    // Legacy expenses are added to matching names, or new names are appended.
    legacy?.expenses?.forEach { (name, amount) -> result[name] = (result[name] ?: BigDecimal.ZERO) + amount }
    return result
}
