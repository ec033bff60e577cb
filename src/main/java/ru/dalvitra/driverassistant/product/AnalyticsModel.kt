/*
 * Computes reporting periods and money totals from a product snapshot for day, week and month
 * views. period builds half-open [from, until) date ranges. initial, periods and comparisons
 * decide which of those ranges to offer or compare. totals sums income, costs and expense
 * categories for a list of shifts and an optional period, along one of two paths: when the
 * snapshot has a dayBook it sums DayAccounting day results, otherwise it uses the DailyShiftCosts
 * reconciled snapshot with shift projections, outside operations and recurring charges. Every
 * local date is taken in the zone from state.config, which is required to be non-null wherever a
 * zone is read.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

object AnalyticsModel {
    /**
     * Each mode yields a half-open range that contains day: the day itself up to the next day, the
     * first of the month up to the first of the next month, or the Monday on or before day up to
     * the following Monday. For example, a Wednesday in week mode gives the Monday two days
     * earlier up to the Monday after it. Any other mode fails require with
     * IllegalArgumentException.
     */
    fun period(mode: String, day: LocalDate): AnalyticsPeriod {
        require(mode in setOf("day", "week", "month"))
        val start = when (mode) {
            "day" -> day
            "month" -> day.withDayOfMonth(1)
            else -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        }
        val end = when (mode) {
            "day" -> start.plusDays(1)
            "month" -> start.plusMonths(1)
            else -> start.plusWeeks(1)
        }
        return AnalyticsPeriod(start, end)
    }

    /**
     * Returns the start of the period to open first. That is the current period if it holds a
     * shift, a standalone activity day or a recurring charge; otherwise the period holding the
     * latest shift start or activity day; otherwise the current period.
     */
    fun initial(state: ProductSnapshot, mode: String, now: Long): LocalDate {
        val zone = requireNotNull(state.config).zone
        val today = OutsideOperations.today(now, zone)
        val current = period(mode, today)
        // Only accepted outside operations with no acceptedShiftId count here, and only while
        // active; takeIf turns inactive ones into null so that mapNotNull drops them.
        val activityDays = state.outside.filter { it.acceptedShiftId == null }
            .mapNotNull { it.accepted?.takeIf(OutsideOperation::active)?.localDay(zone) }
        return if (
            state.shifts.any { contains(current, it, zone) } ||
            activityDays.any { it >= current.from && it < current.until } ||
            RecurringCosts.charges(state.categories, current.from, current.until, today).isNotEmpty()
        ) {
            current.from
        } else {
            // maxOrNull is null only when there are no shifts and no activity days, and that case
            // falls back to current.from.
            state.shifts
                .map { OutsideOperations.today(it.startedAt, zone) }
                .plus(activityDays)
                .maxOrNull()
                ?.let { period(mode, it).from }
                ?: current.from
        }
    }

    /**
     * A shift belongs to a period by the local day of its start only, so a shift that runs past
     * midnight or past the period end is counted wholly where it started.
     */
    fun contains(p: AnalyticsPeriod, shift: Shift, zone: String): Boolean {
        val day = OutsideOperations.today(shift.startedAt, zone)
        return day >= p.from && day < p.until
    }

    /**
     * With p null, only the given shift list decides what is counted, and in the reconciled path
     * outside operations and recurring charges are left out.
     */
    fun totals(input: ProductSnapshot, shifts: List<Shift>, p: AnalyticsPeriod?, now: Long): AnalyticsTotals =
        totals(input, shifts, p, now, null)

    private fun totals(
        input: ProductSnapshot,
        shifts: List<Shift>,
        p: AnalyticsPeriod?,
        now: Long,
        dayResults: List<DayEarnings>?,
    ): AnalyticsTotals {
        // In the day-book path the outside field is always reported as zero, and financesById is
        // not filled in.
        if (input.dayBook != null) {
            // Precomputed dayResults spare a second DayAccounting run. Without a period, a day is
            // kept if any of its work items belongs to one of the given shifts. With a period, a
            // day is kept if it lies in [from, until).
            val days = (dayResults ?: DayAccounting.calculate(input, now))
                .filter { day ->
                    if (p == null) {
                        day.work.any { item -> shifts.any { it.id == item.shiftId } }
                    } else {
                        day.day >= p.from && day.day < p.until
                    }
                }
            val total = StandaloneDays.total(days)
            val workShiftIds = days.flatMap { it.work }.mapTo(linkedSetOf()) { it.shiftId }
            val dayCategories = mutableMapOf<String, BigDecimal>()
            days.forEach { day ->
                dayCostValues(day).forEach { (name, amount) ->
                    dayCategories[name] = dayCategories.getOrDefault(name, BigDecimal.ZERO).add(amount)
                }
            }
            val allocation = input.unified?.let { UnifiedWorkCosts.calculate(it, now).byShift } ?: emptyMap()
            // Only allocation entries whose key day is one of the selected days take part in the
            // fuel and maintenance checks below.
            val selectedAllocation = allocation.filterKeys { key -> days.any { it.day == key.day } }.values
            val preliminary = mutableSetOf<String>()
            val unknown = mutableSetOf<String>()
            // A category is fully unknown only when no other allocation and no legacy entry supplies a value for it.
            listOf("Топливо" to WorkCostKind.FUEL, "ТО" to WorkCostKind.MAINTENANCE).forEach { (name, kind) ->
                if (selectedAllocation.any { kind in it.unknown }) {
                    // A category becomes preliminary as soon as any selected allocation lists its
                    // kind as unknown.
                    preliminary += name
                    // The category is partly known if another allocation knows this kind and has
                    // work time or a nonzero cost. For example, with fuel unknown on one day but
                    // known on a day with work time, "Топливо" is preliminary but not unknown.
                    val partial = selectedAllocation.any {
                        kind !in it.unknown && ((it.workMillis ?: 0L) > 0L || it.costs[kind].signum() != 0)
                    }
                    val legacyFilled = days.any { day -> day.legacy?.expenses?.containsKey(name) == true }
                    if (!partial && !legacyFilled) unknown += name
                }
            }
            // This is null, not zero, when no selected day knows its meters.
            val knownMeters = days.mapNotNull { it.knownMeters }.takeIf { it.isNotEmpty() }?.sum()
            return AnalyticsTotals(
                shifts = input.shifts.filter { it.id in workShiftIds },
                onHand = total.knownIncome,
                costs = total.costs,
                outside = OutsideTotals(BigDecimal.ZERO, BigDecimal.ZERO, false),
                incomplete = total.incomePreliminary || total.costsPreliminary,
                expenses = dayCategories,
                clean = total.net ?: BigDecimal.ZERO,
                incomeIncomplete = total.incomePreliminary,
                incomeKnown = if (p != null && p.until == p.from.plusDays(1)) {
                    // For a one-day period, income counts as known only when exactly one day
                    // matched and its net is non-null; zero or several matched days give false.
                    days.singleOrNull()?.net != null
                } else total.net != null,
                costsPreliminary = total.costsPreliminary,
                knownMeters = knownMeters,
                dayCount = days.count { it.workMillis > 0L },
                dayWorkMillis = days.sumOf { it.workMillis },
                unknownExpenses = setOf(*unknown.toTypedArray()),
                incompleteExpenses = setOf(*preliminary.toTypedArray()),
            )
        }
        // Reconciled copies replace the given shifts by id. A shift with no reconciled counterpart
        // is kept as it was given.
        val reconciled = DailyShiftCosts.reconcile(input, now)
        val allowedIds = reconciled.shifts.associateBy { it.id }
        val visibleShifts = shifts.map { allowedIds[it.id] ?: it }
        // Without a period no outside operations are counted, because they are attached to days
        // rather than shifts.
        val outside = if (p == null) {
            OutsideTotals(BigDecimal.ZERO, BigDecimal.ZERO, false)
        } else OutsideOperations.totals(reconciled, p.from, p.until, now)
        val projections = visibleShifts.map { ShiftProjection.calculate(reconciled, it, now) }
        val projected = projections.map { it.finance }
        // Recurring charges apply only to a period and are evaluated against today in the zone.
        // Their total enters costs and is subtracted from clean, but it never changes onHand.
        val charges = p?.let { selected ->
            RecurringCosts.charges(
                reconciled.categories,
                selected.from,
                selected.until,
                OutsideOperations.today(now, requireNotNull(reconciled.config).zone),
            )
        } ?: emptyList()
        val manualCosts = charges.sumOf { it.amount }.toBigDecimal()
        val categories = mutableMapOf<String, BigDecimal>()
        // projected[index] lines up with shift because both lists were mapped from visibleShifts
        // in order. "ТО · сверх резерва" is merged into "ТО" and "Зарядка" into "Топливо", the
        // same mapping that shiftTotals applies.
        visibleShifts.forEachIndexed { index, shift ->
            ExpenseAllocation.sourceCategories(shift, now, projected[index]).forEach { (name, amount) ->
                val key = when (name) {
                    "ТО · сверх резерва" -> "ТО"
                    "Зарядка" -> "Топливо"
                    else -> name
                }
                categories[key] = categories.getOrDefault(key, BigDecimal.ZERO).add(amount)
            }
        }
        charges.forEach {
            categories[it.name] = categories.getOrDefault(it.name, BigDecimal.ZERO).add(it.amount.toBigDecimal())
        }
        if (p != null) {
            var outsideFees = BigDecimal.ZERO
            // Only unassigned accepted operations that resolve to an active financial operation
            // with a financial day inside the period are booked. Any kind not listed falls into
            // "Налог к уплате".
            reconciled.outside.filter { it.acceptedShiftId == null }
                .mapNotNull { it.accepted }
                .mapNotNull { reconciled.financialOperation(it) }
                .filter {
                    it.active &&
                        reconciled.financialDay(it).let { day -> day != null && day >= p.from && day < p.until }
                }
                .forEach { operation ->
                    val name = when (operation.kind) {
                        "service_fee" -> "Комиссия сервиса"
                        "rent" -> "Аренда"
                        "insurance" -> "Страховка"
                        "park_fee" -> "Комиссия парка"
                        "transfer_fee" -> "Комиссия за вывод"
                        else -> "Налог к уплате"
                    }
                    val value = operation.costs() ?: BigDecimal.ZERO
                    // A zero amount creates no category entry; adding it to outsideFees changes
                    // nothing.
                    if (value.signum() != 0) categories[name] = categories.getOrDefault(name, BigDecimal.ZERO).add(value)
                    outsideFees += value
                }
            // Outside costs not attributed to a named fee are booked as insurance.
            categories["Страховка"] = (categories["Страховка"] ?: BigDecimal.ZERO).add(outside.costs).subtract(outsideFees)
        }
        // onHand sums each shift projection plus the outside totals.
        val onHand = projected.sumOf { it.onHand }.add(outside.onHand)
        val knownCosts = projected.sumOf { it.costs }.add(outside.costs).add(manualCosts)
        return AnalyticsTotals(
            shifts = visibleShifts,
            onHand = onHand,
            costs = knownCosts,
            outside = outside,
            incomplete = outside.incomplete || projected.any {
                it.incomePreliminary || it.costsPreliminary || !it.incomeKnown
            },
            expenses = categories,
            clean = projected.sumOf { it.clean }.add(outside.clean).subtract(manualCosts),
            incomeIncomplete = projected.any { it.incomePreliminary || !it.incomeKnown },
            incomeKnown = projected.isEmpty() || projected.any { it.incomeKnown },
            costsPreliminary = projected.any { it.costsPreliminary },
            financesById = visibleShifts.mapIndexed { index, shift -> shift.id to projected[index] }.toMap(),
            knownMeters = if (projections.isEmpty()) {
                0L
            } else projections.mapNotNull { it.knownMeters }.takeIf { it.isNotEmpty() }?.sum(),
        )
    }

    /**
     * Runs totals for at most one shift with no period. For a real shift it then replaces costs,
     * expenses and clean with ExpenseAllocation's per-shift figures and keeps the other fields,
     * such as onHand, from totals. A null shift returns the totals of an empty list.
     */
    fun shiftTotals(state: ProductSnapshot, shift: Shift?, now: Long): AnalyticsTotals {
        val shifts = listOfNotNull(shift)
        val all = totals(state, shifts, null, now)
        if (shift == null) return all
        val allocation = ExpenseAllocation.calculate(state, now)
        val finance = allocation.finance(shift)
        val categories = mutableMapOf<String, BigDecimal>()
        allocation.categories(shift).forEach { (name, amount) ->
            val key = when (name) {
                "ТО · сверх резерва" -> "ТО"
                "Зарядка" -> "Топливо"
                else -> name
            }
            categories[key] = categories.getOrDefault(key, BigDecimal.ZERO).add(amount)
        }
        return all.copy(costs = finance.costs, expenses = categories, clean = finance.clean)
    }

    fun totals(state: ProductSnapshot, p: AnalyticsPeriod, now: Long): AnalyticsTotals =
        totals(state, p, now, null)

    /**
     * Selects the shifts that started inside p and passes dayResults through to the day-book path.
     */
    internal fun totals(
        state: ProductSnapshot,
        p: AnalyticsPeriod,
        now: Long,
        dayResults: List<DayEarnings>?,
    ): AnalyticsTotals {
        val shifts = state.shifts.filter { contains(p, it, requireNotNull(state.config).zone) }
        return totals(state, shifts, p, now, dayResults)
    }

    fun comparisons(state: ProductSnapshot, mode: String, selected: LocalDate, now: Long): AnalyticsComparison {
        val zone = requireNotNull(state.config).zone
        val today = OutsideOperations.today(now, zone)
        val current = period(mode, selected)
        // Previous means one month back in month mode and one week back otherwise, so day mode
        // compares with the same weekday a week earlier.
        val previous = period(mode, if (mode == "month") current.from.minusMonths(1) else current.from.minusWeeks(1))
        val cumulative = current == period(mode, today)
        // When the selected period is the current one, both ranges are cut to the same count of
        // leading days. For example, on the 31st with a 30-day previous month, cut is 30 and both
        // months cover days 1 to 30. On a Wednesday in week mode, cut is 3, which covers Monday to
        // Wednesday.
        val cut = if (!cumulative) null else if (mode == "month") {
            minOf(today.dayOfMonth, YearMonth.from(previous.from).lengthOfMonth())
        } else if (mode == "day") 1 else today.dayOfWeek.value
        val currentPeriod = cut?.let { current.copy(until = current.from.plusDays(it.toLong())) } ?: current
        val previousPeriod = cut?.let { previous.copy(until = previous.from.plusDays(it.toLong())) } ?: previous
        // In the cumulative case a shift without endedAt is left out of both sides.
        fun matches(shift: Shift, item: AnalyticsPeriod) =
            contains(item, shift, zone) && (!cumulative || shift.endedAt != null)
        val currentShifts = state.shifts.filter { matches(it, currentPeriod) }
        val previousShifts = state.shifts.filter { matches(it, previousPeriod) }
        // Both sides are totalled with p null, so recurring charges and unassigned outside
        // operations are not compared.
        val currentTotals = totals(state, currentShifts, null, now)
        val previousTotals = totals(state, previousShifts, null, now)
        // The change is taken relative to the absolute previous value, rounded HALF_UP to 2
        // decimals. For example, 1200 against 1000 gives 20.00, and 1200 against -1000 gives
        // 220.00. The result is null if either side has no shifts or previous is zero.
        fun percent(current: BigDecimal, previous: BigDecimal): BigDecimal? = if (
            currentShifts.isNotEmpty() && previousShifts.isNotEmpty() && previous.signum() != 0
        ) ((current - previous) * BigDecimal(100)).divide(previous.abs(), 2, RoundingMode.HALF_UP) else null
        return AnalyticsComparison(
            current = currentPeriod,
            previous = previousPeriod,
            onHand = if (currentTotals.incomeIncomplete || previousTotals.incomeIncomplete) null else percent(
                currentTotals.onHand,
                previousTotals.onHand,
            ),
            costs = if (currentTotals.incomplete || previousTotals.incomplete) null else percent(
                currentTotals.costs,
                previousTotals.costs,
            ),
        )
    }

    fun periods(state: ProductSnapshot, mode: String, selected: LocalDate, now: Long): List<AnalyticsPeriod> {
        val zone = requireNotNull(state.config).zone
        // Day-book day view lists every accounted day plus selected and today, deduplicated and
        // sorted, without filling the gaps between them.
        if (state.dayBook != null && mode == "day") {
            return listOf(
                DayAccounting.calculate(state, now).map { it.day },
                listOf(selected, OutsideOperations.today(now, zone)),
            )
                .flatten()
                .distinct()
                .sorted()
                .map { period("day", it) }
        }
        // Collects anchor dates: category rule start dates not after today, shift start days,
        // active accepted or incoming outside operations, the last day of each insurance ledger
        // month, and selected.
        val dates = buildList {
            state.categories.flatMap { it.rules }.forEach {
                // LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException on
                // anything else.
                val first = LocalDate.parse(it.first)
                if (first <= OutsideOperations.today(now, zone)) add(first)
            }
            state.shifts.forEach { add(OutsideOperations.today(it.startedAt, zone)) }
            state.outside.forEach { entry ->
                listOfNotNull(entry.accepted, entry.incoming)
                    .filter(OutsideOperation::active)
                    .forEach { add(it.localDay(zone)) }
            }
            InsuranceLedger.months(state, now).forEach {
                add(YearMonth.parse(it.month).atEndOfMonth())
            }
            add(selected)
        }
        val today = OutsideOperations.today(now, zone)
        // The span always reaches today and goes back at least 5 months in month mode or 7 weeks
        // otherwise, day mode included.
        val floor = listOf(
            dates,
            if (mode == "month") listOf(today.minusMonths(5)) else listOf(today.minusWeeks(7)),
            listOf(today),
        )
            .flatten()
        val oldest = period(mode, floor.min()).from
        val latest = period(mode, floor.max()).from
        // Emits every consecutive period from oldest to latest, including empty ones. Stepping
        // from a period start stays aligned because month starts are day 1 and week starts are
        // Mondays.
        return generateSequence(oldest) { if (mode == "month") it.plusMonths(1) else if (mode == "day") it.plusDays(1) else it.plusWeeks(1) }
            .takeWhile { it <= latest }
            .map { period(mode, it) }
            .toList()
    }
}
