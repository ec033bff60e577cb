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

// The clock time in the given zone, e.g. "09:05".
fun timeLabel(epochMs: Long, zone: String): String = format(epochMs, zone, "HH:mm")

/**
 * Whole minutes, truncated. 59_999 ms gives "0 мин", 3_900_000 ms gives "1 ч 5 мин" and 7_200_000
 * ms gives "2 ч". A zero minute remainder is omitted.
 */
fun duration(value: Long?): String =
    value?.let { millis ->
        val minutes = millis / 60_000L
        if (minutes < 60) "$minutes мин" else "${minutes / 60} ч${(minutes % 60).takeIf { it > 0 }?.let { " $it мин" }.orEmpty()}"
    } ?: "—"

// Kopecks to whole kopecks, rounded half-up: 1234.5 gives 1235.
fun kopecks(value: BigDecimal): Long = value.setScale(0, RoundingMode.HALF_UP).longValueExact()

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

// Seconds left as minutes:seconds, e.g. 90 gives "1:30".
fun timerText(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)
