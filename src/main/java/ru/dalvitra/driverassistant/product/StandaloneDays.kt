/*
 * Splits shift time into calendar days in the shift's time zone, leaving out pauses, and derives
 * per-day rent, insurance, maintenance and earnings rows. split yields DayWork rows (worked
 * milliseconds, meters, mileage source and fuel share), rent and periodCosts bill schedule
 * periods, monthlyInsurance and maintenance turn DayWork into DayCosts, calculate joins all lists
 * by date into DayEarnings, and total sums them. The usual order is split, then the cost builders,
 * then calculate and total. Invalid input throws from require, and sum overflow throws
 * ArithmeticException through Math.addExact.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

const val DAY_FORMULA_VERSION = "azimuth-day-v1"

object StandaloneDays {
    /**
     * Half-open interval of epoch milliseconds; loops stop when the cursor reaches end.
     */
    private data class Span(val start: Long, val end: Long)

    private fun date(milliseconds: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(milliseconds).atZone(zone).toLocalDate()

    /**
     * Turns a minute of the day into an instant, e.g. 390 becomes 06:30 local time on that date.
     */
    private fun boundary(day: LocalDate, minute: Int, zone: ZoneId): Long {
        return day.atTime(LocalTime.of(minute / 60, minute % 60)).atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * Returns the worked intervals from start to endedAt (or now), skipping pauses; e.g. start 0,
     * end 100 and a pause 30–50 give [0,30) and [50,100).
     */
    private fun active(shift: Shift, now: Long): List<Span> {
        val end = shift.endedAt ?: now
        require(shift.startedAt >= 0 && end >= shift.startedAt && now >= end)
        val spans = mutableListOf<Span>()
        var cursor = shift.startedAt
        shift.pauses.forEachIndexed { index, pause ->
            val pauseEnd = pause.end ?: end
            // Pauses must be in order, must not overlap, and must lie inside the shift; an open
            // pause runs to the shift end.
            require(pause.start >= cursor && pauseEnd >= pause.start && pauseEnd <= end)
            // Only the last pause may still be open.
            require(pause.end != null || index == shift.pauses.lastIndex)
            // A pause that starts right at the cursor adds no empty span.
            if (pause.start > cursor) spans += Span(cursor, pause.start)
            cursor = pauseEnd
        }
        if (cursor < end) spans += Span(cursor, end)
        return spans
    }

    /**
     * Gives one DayWork per local date touched by active time, in ascending date order;
     * manualMeters, when given, replaces the estimated per-day distance.
     */
    fun split(
        shift: Shift,
        now: Long,
        manualMeters: Map<LocalDate, Long>? = null,
    ): List<DayWork> {
        val zone = ZoneId.of(shift.config.zone)
        val work = sortedMapOf<LocalDate, Long>()
        active(shift, now).forEach { span ->
            var cursor = span.start
            // Cuts each span at local midnight, so 23:00–01:00 gives one hour to each of two
            // dates.
            while (cursor < span.end) {
                val day = date(cursor, zone)
                val nextDay = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                val next = minOf(span.end, nextDay)
                // Several spans on one date are summed.
                work.merge(day, next - cursor, Math::addExact)
                cursor = next
            }
        }
        // A shift with no active time still yields one zero-length row on its start date.
        if (work.isEmpty()) work[date(shift.startedAt, zone)] = 0
        val odometer = shift.enteredMeters()
        require(odometer == null || odometer >= 0)
        if (manualMeters != null) {
            // Manual distances must cover exactly the worked dates, be non-negative and add up to
            // the entered odometer value.
            require(
                odometer != null &&
                    manualMeters.keys == work.keys &&
                    manualMeters.values.all { it >= 0 } &&
                    manualMeters.values.fold(0L, Math::addExact) == odometer,
            )
        }
        val total = work.values.fold(0L, Math::addExact)
        val meters = when {
            manualMeters != null -> work.keys.map { manualMeters.getValue(it) }
            // With no odometer value or no worked time, every day's meters stay null.
            odometer == null || total == 0L -> work.keys.map<LocalDate, Long?> { null }
            else -> {
                // Distance is shared in proportion to work time; the last day takes the remainder.
                var remaining = odometer
                // E.g. 10000 m over 1 h and 2 h of work: the first day gets floor(10000·1/3) =
                // 3333 and the last day gets the remaining 6667, so the shares always add up to
                // the odometer value.
                work.values.mapIndexed { index, minutes ->
                    val share = if (index == work.size - 1) remaining else
                        (BigDecimal.valueOf(odometer) * BigDecimal.valueOf(minutes))
                            .divide(BigDecimal.valueOf(total), 0, RoundingMode.DOWN).longValueExact()
                    remaining -= share
                    share
                }
            }
        }
        // A single worked day takes the whole reading as measured; a single day with zero work
        // still has null meters and so becomes UNKNOWN.
        val source = when {
            manualMeters != null -> DayMileageSource.MANUAL
            meters.any { it == null } -> DayMileageSource.UNKNOWN
            work.size == 1 -> DayMileageSource.ODOMETER
            else -> DayMileageSource.TIME_ESTIMATE
        }
        val fuel = shift.finances(now).fuel
        // Fuel is split only when every day has meters; the meters list is passed to
        // ShiftFinances.allocate.
        val fuelShares =
            if (meters.any { it == null }) null else ShiftFinances.allocate(fuel, meters.map { requireNotNull(it) })
        // Indices line up because meters was built from the same sorted map in the same order.
        return work.entries.mapIndexed { index, (day, minutes) ->
            DayWork(shift.id, day, minutes, meters[index], source, fuelShares?.get(index))
        }
    }

    fun rent(
        shifts: List<Shift>,
        now: Long,
        zoneName: String,
        startMinute: Int,
        rate: Long,
    ): List<DayRent> {
        // Fixed schedule: every day uses the same period start minute and the same rate.
        require(startMinute in 0..1439 && rate in 0..100_000_000)
        return periodCosts(shifts, now, zoneName) { startMinute to rate }
    }

    /**
     * A period runs from a date's scheduled start minute to the next date's start minute, and it
     * is charged once across all shifts, on the first calendar date worked inside it. The period
     * starting at coveredPeriodStart is charged nothing.
     */
    internal fun periodCosts(
        shifts: List<Shift>,
        now: Long,
        zoneName: String,
        coveredPeriodStart: Long? = null,
        schedule: (LocalDate) -> Pair<Int, Long>,
    ): List<DayRent> {
        require(shifts.map { it.id }.distinct().size == shifts.size)
        require(shifts.all { it.config.zone == zoneName })
        val zone = ZoneId.of(zoneName)
        val orderedShifts = shifts.sortedBy { it.startedAt }
        // Shifts are sorted by start and must not overlap; an open shift counts as ending at now.
        orderedShifts.zipWithNext().forEach { (earlier, later) ->
            require((earlier.endedAt ?: now) <= later.startedAt)
        }
        // Holds the start instants of periods already charged; it is shared by all shifts, so two
        // shifts in one period pay once.
        val charged = linkedSetOf<Long>()
        val result = sortedMapOf<LocalDate, Long>()
        orderedShifts.forEach { shift ->
            active(shift, now).forEach { span ->
                var cursor = span.start
                while (cursor < span.end) {
                    val day = date(cursor, zone)
                    // Before the day's period start, time still belongs to the previous day's period.
                    val currentEffectiveDay =
                        if (cursor < boundary(day, schedule(day).first, zone)) day.minusDays(1) else day
                    val (effectiveMinute, cost) = schedule(currentEffectiveDay)
                    require(effectiveMinute in 0..1439 && cost in 0..100_000_000)
                    val periodStart = boundary(currentEffectiveDay, effectiveMinute, zone)
                    val nextCurrentDay = currentEffectiveDay.plusDays(1)
                    // The end uses the next date's own start minute, so periods change length when
                    // the schedule changes.
                    val periodEnd = boundary(nextCurrentDay, schedule(nextCurrentDay).first, zone)
                    val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                    // Each period is charged once, on the first day it is worked.
                    result[day] = (result[day] ?: 0L).let { amount ->
                        val alreadyCovered = coveredPeriodStart == periodStart
                        Math.addExact(amount, if (charged.add(periodStart) && !alreadyCovered) cost else 0L)
                    }
                    // Steps to the nearest of span end, period end and midnight, so each piece
                    // lies in one period and one date.
                    val next = minOf(span.end, periodEnd, dayEnd)
                    // Stops with IllegalStateException if the cursor cannot move forward.
                    check(next > cursor)
                    cursor = next
                }
            }
        }
        return result.map { (day, amount) -> DayRent(day, amount) }
    }

    /**
     * Charges each date with worked time once, whatever the number of shifts, a 1/length-of-month
     * share of the monthly amount; e.g. 3000 gives 100 in a 30-day month and 96.774193548387 in a
     * 31-day month.
     */
    fun monthlyInsurance(work: List<DayWork>, amount: Long): List<DayCosts> {
        require(amount in 0..100_000_000)
        return work.filter { it.workMillis > 0 }.map { it.day }.distinct().sorted().map { day ->
            DayCosts(
                day,
                BigDecimal.valueOf(amount)
                    .divide(BigDecimal.valueOf(day.lengthOfMonth().toLong()), 12, RoundingMode.HALF_UP),
            )
        }
    }

    fun maintenance(
        work: List<DayWork>,
        price: Long,
        intervalKm: Long,
        includedInRent: Boolean = false,
    ): List<DayCosts> {
        require(price in 0..100_000_000 && intervalKm in 1..1_000_000)
        require(work.map { it.shiftId to it.day }.distinct().size == work.size)
        // Per date, meters from all rows are summed (null counts as 0), and cost = meters × price
        // / (intervalKm × 1000); e.g. 150000 m at price 5000 every 10000 km gives 75.
        return work.groupBy { it.day }.toSortedMap().map { (day, rows) ->
            val billable = !includedInRent && price != 0L
            val meters = rows.fold(BigDecimal.ZERO) { sum, row -> sum + BigDecimal.valueOf(row.meters ?: 0L) }
            val amount =
                if (!billable) BigDecimal.ZERO else (meters * BigDecimal.valueOf(price))
                    .divide(BigDecimal.valueOf(intervalKm * 1_000), 12, RoundingMode.HALF_UP)
            DayCosts(
                day = day,
                maintenance = amount,
                preliminary = billable && rows.any {
                    it.mileageSource in listOf(
                        DayMileageSource.UNKNOWN,
                        DayMileageSource.TIME_ESTIMATE,
                        DayMileageSource.API_ESTIMATE,
                    )
                },
            )
        }
    }

    /**
     * Each list may hold only one entry per date (per shift and date for work); the output covers
     * the union of all their dates in order, and dates without costs get a default DayCosts.
     */
    fun calculate(
        work: List<DayWork>,
        incomes: List<DayIncome>,
        rents: List<DayRent>,
        costs: List<DayCosts>,
    ): List<DayEarnings> {
        require(work.map { it.shiftId to it.day }.distinct().size == work.size)
        require(incomes.map { it.day }.distinct().size == incomes.size)
        require(rents.map { it.day }.distinct().size == rents.size)
        require(costs.map { it.day }.distinct().size == costs.size)
        val workByDay = work.groupBy { it.day }
        val incomeByDay = incomes.associateBy { it.day }
        val rentByDay = rents.associateBy { it.day }
        val costsByDay = costs.associateBy { it.day }
        return (workByDay.keys + incomeByDay.keys + rentByDay.keys + costsByDay.keys).sorted().map { day ->
            DayEarnings(
                day = day,
                work = workByDay[day].orEmpty(),
                income = incomeByDay[day],
                rent = rentByDay[day],
                dated = costsByDay[day] ?: DayCosts(day),
            )
        }
    }

    fun total(days: List<DayEarnings>): DayTotal {
        require(days.map { it.day }.distinct().size == days.size)
        val income = days.fold(BigDecimal.ZERO) { sum, day -> sum + day.knownIncome }
        val costs = days.fold(BigDecimal.ZERO) { sum, day -> sum + day.costs }
        // Net is shown only if some date has known income: the legacy flag, else the unified
        // income's known value, else a present income amount or positive additional income.
        val incomeKnown = days.any { day ->
            day.legacy?.incomeKnown == true ||
                day.unified?.let { it.income.known != null }
                    ?: (day.income?.amount != null || day.dated.additionalIncome.signum() > 0)
        }
        return DayTotal(
            knownIncome = income,
            costs = costs,
            net = if (incomeKnown) income - costs else null,
            incomePreliminary = days.any { it.incomePreliminary },
            costsPreliminary = days.any { it.costsPreliminary },
        )
    }
}
