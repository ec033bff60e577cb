/*
 * Reads a book's time zone and its source periods. It can say which period covers a moment, which
 * local date a moment falls on, and how each period of one source is clipped to a given day.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

internal class UnifiedPeriods(book: JSONObject) {
    val zone: ZoneId = ZoneId.of(book.string("zone"))
    /**
     * The at search runs a binary search on from, so the rows must already be sorted by from. A
     * period whose until equals its from covers no time and is dropped, while an open period has a
     * null until and stays.
     */
    val periods = book.rows("sourcePeriods")
        .filter { period -> period.optionalNumber("until") != period.number("from") }
        .map { period ->
            UnifiedSourcePeriod(
                period.id("id"),
                period.number("from"),
                period.optionalNumber("until"),
                period.string("source"),
                period.optionalId("bindingId")
            )
        }

    // Last period starting at or before the given time, if it has not ended yet.
    fun at(time: Long): UnifiedSourcePeriod? = periods.binarySearch { it.from.compareTo(time) }
        .let { index -> periods.getOrNull(if (index < 0) -index - 2 else index) }
        ?.takeIf { period -> period.until == null || time < period.until }

    fun date(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    fun portions(day: LocalDate, source: String): List<JSONObject> {
        // Day bounds come from local midnights in the zone, so a daylight-saving day spans 23 or
        // 25 hours.
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return periods.filter { it.source == source }.mapNotNull { period ->
            val from = maxOf(start, period.from)
            // An open period is cut at the day's end, so a period starting at 10:00 with no until
            // runs to the next midnight.
            val until = minOf(end, period.until ?: end)
            // A period that does not overlap the day ends up with from at or past until and gives
            // no portion.
            if (from >= until) null else JSONObject()
                .put("periodId", period.id)
                .put("from", from)
                .put("until", until)
        }
    }
}
