package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val russian = Locale.forLanguageTag("ru-RU")

private fun format(epochMs: Long, zone: String, pattern: String): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern(pattern, russian))

// A moment in the given zone, e.g. "5 мар. 14:30"; ZoneId.of throws on an unknown zone id.
fun date(epochMs: Long, zone: String): String = format(epochMs, zone, "d MMM HH:mm")

/**
 * Whole minutes, truncated. 59_999 ms gives "0 мин", 3_900_000 ms gives "1 ч 5 мин" and 7_200_000
 * ms gives "2 ч". A zero minute remainder is omitted.
 */
fun duration(value: Long?): String =
    value?.let { millis ->
        val minutes = millis / 60_000L
        if (minutes < 60) "$minutes мин" else "${minutes / 60} ч${(minutes % 60).takeIf { it > 0 }?.let { " $it мин" }.orEmpty()}"
    } ?: "—"

// A trip's amount in kopecks as roubles, with kopecks only when there are any: 12 345 gives
// "123,45 ₽", 12 300 gives "123 ₽".
fun BigDecimal.tripMoney(): String {
    val roubles = movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
    val format = NumberFormat.getNumberInstance(russian).apply {
        minimumFractionDigits = if (roubles.stripTrailingZeros().scale() > 0) 2 else 0
        maximumFractionDigits = 2
    }
    return format.format(roubles) + " ₽"
}

// A shift's start and end in its zone, e.g. "14 нояб. 22:00 — 15 нояб. 06:30"; short leaves out
// the times. An open shift ends "сейчас".
fun shiftDateRange(shift: Shift, short: Boolean): String {
    val pattern = if (short) "d MMM" else "d MMM HH:mm"
    val zone = shift.config.zone
    return format(shift.startedAt, zone, pattern) + " — " + (shift.endedAt?.let { format(it, zone, pattern) } ?: "сейчас")
}
