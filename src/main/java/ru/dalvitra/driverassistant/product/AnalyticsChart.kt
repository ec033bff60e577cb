/*
 * Builds chart points for an analytics period from a snapshot. Day mode groups shift events by
 * hour in the config's zone and appends one point for money outside shifts; other modes cut the
 * period into day or week buckets and take each bucket's totals from AnalyticsModel. A snapshot
 * without config fails at the zone lookup.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

fun analyticsPoints(state: ProductSnapshot, mode: String, period: AnalyticsPeriod, now: Long): List<AnalyticsPoint> {
    val zone = ZoneId.of(requireNotNull(state.config).zone)
    val format = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru-RU"))
    if (mode == "day") {
        val shifts = state.shifts.filter { AnalyticsModel.contains(period, it, zone.id) }
        // Events grouped by the hour they happened in.
        val events = shifts
            .flatMap { it.history() }
            .filter { it !is ShiftEvent.Payment }
            .groupBy {
                // Zeroing minutes keys each event to its hour, e.g. 14:05 and 14:37 share the
                // 14:00 bucket; toSortedMap then orders buckets in time. An event without a time
                // fails here.
                Instant.ofEpochMilli(requireNotNull(it.at)).atZone(zone)
                    .withMinute(0).withSecond(0).withNano(0)
            }
            .toSortedMap()
        val points = events.map { (bucket, items) ->
            var income = BigDecimal.ZERO
            items.forEach { event ->
                income = income.add(when (event) {
                    is ShiftEvent.Order -> BigDecimal.valueOf(event.value.onHand())
                    is ShiftEvent.PartialOrder -> event.value.knownOnHand() ?: BigDecimal.ZERO
                    is ShiftEvent.Income -> BigDecimal.valueOf(event.value.amount)
                    is ShiftEvent.Bonus -> requireNotNull(event.value.onHand())
                    is ShiftEvent.Payment -> BigDecimal.ZERO
                })
            }
            // Hours on the period's first day show only the time; hours on later days, such as a
            // shift running past midnight, get a date line above.
            val label = (if (bucket.toLocalDate() != period.from) {
                bucket.format(format) + "\n"
            } else {
                ""
            }) + bucket.format(DateTimeFormatter.ofPattern("HH:mm"))
            // Hourly points carry zero costs and count orders that were not cancelled.
            AnalyticsPoint(
                label,
                income,
                BigDecimal.ZERO,
                items.count { it is ShiftEvent.Order && !it.value.cancelled},
            )
        }
        val outside = OutsideOperations.totals(state, period.from, period.until, now)
        // Added only when the outside on-hand sum is nonzero, even if costs are not.
        val outsidePoint = if (outside.onHand.signum() == 0) emptyList() else {
            listOf(AnalyticsPoint("Вне смен", outside.onHand, outside.costs, 0))
        }
        return points + outsidePoint
    }
    // "week" splits the period into days, other modes into weeks ending before Monday.
    val buckets = mutableListOf<AnalyticsPeriod>()
    var cursor = period.from
    while (cursor < period.until) {
        // next(MONDAY) always moves forward, so each pass advances and the loop ends; from
        // Wednesday the 3rd the first bucket ends Monday the 8th, the next the 15th, and the last
        // is clipped to until.
        val nextWeek = cursor.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        val bucketEnd = when (mode) {
            "week" -> cursor.plusDays(1)
            else -> if (nextWeek > period.until) period.until else nextWeek
        }
        buckets += AnalyticsPeriod(cursor, bucketEnd)
        cursor = bucketEnd
    }
    return buckets.map {
        val totals = AnalyticsModel.totals(state, it, now)
        // until is exclusive, so the week label shows the last included day, e.g. 8–14.
        AnalyticsPoint(
            when (mode) {
                "week" -> it.from.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru-RU")))
                else -> "${it.from.dayOfMonth}–${it.until.minusDays(1).dayOfMonth}"
            },
            totals.onHand,
            totals.costs,
            totals.shifts.sumOf { shift -> shift.completedTripCount() },
        )
    }
}
