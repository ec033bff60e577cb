/*
 * Spreads each day's work costs (energy, maintenance, rent, insurance and other) over shifts, then
 * over orders, and keeps named leftovers. project first builds per-shift order weights through
 * weights. It then recomputes day accounting from the day book alone and walks the days in date
 * order. Each day's totals go to shifts by work time or mileage, and each shift's share goes to
 * orders by attributed time or distance. What orders leave becomes the shift-day's unnamed share,
 * and what shifts leave becomes the day share, so the parts add back up to the totals. split does
 * every proportional division.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

internal object UnifiedWorkCosts {
    /**
     * Delegates to the snapshot's reads with the same time instead of projecting here.
     */
    fun calculate(value: UnifiedSnapshot, now: Long): UnifiedWorkCostProjection =
        value.reads.workCosts(now)

    /**
     * now is the end used for open shifts and in-progress orders; requireNotNull throws
     * IllegalArgumentException when the snapshot has no day book.
     */
    internal fun project(value: UnifiedSnapshot, now: Long): UnifiedWorkCostProjection {
        val snapshot = value.reads.snapshot
        val dayBook = requireNotNull(snapshot.dayBook)
        val periods = UnifiedPeriods(value.toJson().getJSONObject("dayBook"))
        // Maps each order's incoming id to its financial binding id, or null without a financial
        // context; spans carry it to match orders to periods of the same binding.
        val orderBindings = value.toJson().rows("orders").associate { row ->
            row.getJSONObject("incoming").id("id") to
                row.optJSONObject("financialContext")?.optionalId("bindingId")
        }
        val ordersByShift = snapshot.orders.groupBy(OrderEntry::shiftId)
        val shiftWeights = snapshot.shifts.associate { shift ->
            val rows = ordersByShift[shift.id].orEmpty()
            val spans = rows.mapNotNull { row ->
                val incoming = row.incoming
                val calculation = incoming.calculationFacts()
                // An order with neither a calculation start nor a receipt time is dropped, and an
                // unfinished order counts, ending now, only while in_progress.
                val start = calculation?.startedAt ?: incoming.receivedAt ?: return@mapNotNull null
                val end = incoming.completedAt ?: if (incoming.status == "in_progress") now else return@mapNotNull null
                // Only orders lying entirely within the shift's active time become spans.
                if (start < shift.startedAt || end < start || end > (shift.endedAt ?: now) ||
                    shift.activeBetween(start, end) != end - start
                ) null else
                    Span(incoming.id, start, end, incoming.knownDistance(), orderBindings[incoming.id])
            }.sortedWith(compareBy<Span>({ it.start }, { it.id }))
            // The flag is true when some orders of the shift were dropped; weights then neither
            // hands idle time to a following order nor collects unresolved time.
            shift.id to weights(shift, spans, periods, now, rows.size != spans.size)
        }
        // Day accounting of the day book alone (not the unified projection), without orders and
        // outside operations; its shifts count as standalone, as in UnifiedSnapshotCodec.
        val accountingSnapshot = snapshot.copy(
            shifts = snapshot.shifts.map { it.copy(standalone = true) },
            orders = emptyList(),
            outside = emptyList(),
            unified = null,
        )
        val automatic = UnifiedExplicitStart.addRecurring(
            value,
            DayAccounting.calculate(accountingSnapshot, now, value.reads.archive),
            now,
        )
        val shiftsById = snapshot.shifts.associateBy(Shift::id)
        // Shifts whose JSON has any boundary flagged provisional; their shares are marked
        // preliminary below.
        val provisionalShifts = value.toJson().rows("shifts")
            .filter { it.rows("boundaries").any { boundary -> boundary.flag("provisional") } }
            .map { it.id("id") }.toSet()
        // Manual outside amounts summed per date; these dates join the day list even without
        // automatic earnings.
        val manualOutside = snapshot.outside.map(OutsideEntry::incoming)
            .filter { it.source == "manual" }
            .groupBy { LocalDate.parse(it.day) }
            .mapValues { (_, rows) -> rows.sumOf { it.amount }.toBigDecimal() }
        val automaticByDay = automatic.associateBy(DayEarnings::day)
        val days = (automaticByDay.keys + manualOutside.keys).sorted().map { day ->
            val current = automaticByDay[day] ?: DayEarnings(day, emptyList(), null, null, DayCosts(day))
            val work = current.work.map { row ->
                val working = shiftWeights[row.shiftId]
                val facts = working?.meters?.get(row.day)?.values?.filterNotNull().orEmpty()
                // Missing mileage is taken from the orders' distances and priced as energy.
                if (value.version != 11 || row.meters != null || facts.isEmpty()) row else {
                    val shift = shiftsById.getValue(row.shiftId)
                    val prices = snapshot.pricesAt(shift.endedAt ?: now, shift.config)
                    val km = facts.fold(0L) { total, item -> Math.addExact(total, item) }.toBigDecimal()
                    val rate = ((shift.config.fuelPer100.toBigDecimal() * prices.fuel) +
                        (shift.config.electricityPer100.toBigDecimal() * prices.electricity))
                    row.copy(meters = km.toLong(), mileageSource = DayMileageSource.API_ESTIMATE,
                        energy = divide(km * rate, BigDecimal(10_000_000)))
                }
            }
            // Maintenance is recomputed from the adjusted work rows with that day's terms;
            // singleOrNull yields null, hence zero maintenance, unless exactly one row comes back.
            val maintenance = StandaloneDays.maintenance(
                work, dayBook.termsAt(current.day).maintenancePrice,
                dayBook.termsAt(current.day).maintenanceIntervalKm,
                dayBook.termsAt(current.day).maintenanceIncluded,
            ).singleOrNull()
            current.copy(work = work,
                dated = current.dated.copy(other = current.dated.other + manualOutside[day].orZero(),
                    maintenance = maintenance?.maintenance ?: BigDecimal.ZERO,
                    preliminary = current.dated.preliminary || maintenance?.preliminary == true))
        }
        val shiftShares = mutableMapOf<ShiftCostKey, WorkCostShare>()
        val orderShares = mutableMapOf<OrderCostKey, WorkCostShare>()
        val dayShares = mutableMapOf<LocalDate, WorkCosts>()
        val unnamedShares = mutableMapOf<ShiftCostKey, WorkCosts>()
        // Per date and shift, the sum of shift expenses outside the two excluded categories; these
        // are charged straight to their shift, so their total is taken out of the day's other
        // before the time split.
        val ordinaryByDay = snapshot.shifts.flatMap { shift -> shift.expenses
            .filterNot { item -> item.category in listOf("ТО", "Топливо") }
            .map { item -> Triple(periods.date(item.createdAt), shift.id, item.amount.toBigDecimal()) } }
            .groupBy(Triple<LocalDate, String, BigDecimal>::first)
            .mapValues { (_, rows) -> rows.groupBy(Triple<LocalDate, String, BigDecimal>::second)
                .mapValues { (_, values) -> values.sumOf { item -> item.third } } }

        days.forEach { day ->
            val terms = dayBook.termsAt(day.day)
            val times = day.work.associate { it.shiftId to it.workMillis.toBigDecimal() }
            val meters = day.work.associate { it.shiftId to (it.meters ?: 0L).toBigDecimal() }
            // Day totals before splitting; the day share is these minus all shift shares of the
            // day.
            val shiftDayCosts = WorkCosts(day.energy, day.dated.maintenance, (day.rent?.amount ?: 0L).toBigDecimal(),
                day.dated.insurance, day.dated.other)
            val ordinary = ordinaryByDay[day.day].orEmpty()
            // Rent, insurance and other go to shifts by work time, maintenance by mileage; e.g.
            // rent 1000 over shifts of 2 h and 6 h gives 250 and 750. A shift with zero weight
            // gets nothing and that part stays in the day share.
            val rent = split((day.rent?.amount ?: 0L).toBigDecimal(), times)
            val insurance = split(day.dated.insurance, times)
            val other = split(day.dated.other - ordinary.values.sumOf { it }, times)
            val maintenance = split(day.dated.maintenance, meters)
            // Shifts with ordinary expenses on this day but no work get an empty work row.
            (day.work + (ordinary.keys - day.work.map { it.shiftId }.toSet()).map { shiftId ->
                DayWork(shiftId, day.day, 0, 0, DayMileageSource.ODOMETER, BigDecimal.ZERO)
            }).forEach { row ->
                    val shift = shiftsById.getValue(row.shiftId)
                    val key = ShiftCostKey(shift.id, day.day)
                    val distance = maintenance[shift.id].orZero()
                    // Fuel is not split: each shift keeps the energy of its own work row.
                    val energy = row.energy.orZero()
                    val value = WorkCosts(energy, distance, rent[shift.id].orZero(),
                        insurance[shift.id].orZero(), other[shift.id].orZero() + ordinary[shift.id].orZero())
                    // A kind counts as estimated when the row has no mileage yet the shift config
                    // or the terms would put a price on it.
                    val estimated = buildSet {
                        if (row.meters == null && (shift.config.fuelPer100 != 0L || shift.config.electricityPer100 != 0L)) add(WorkCostKind.FUEL)
                        if (row.meters == null && !terms.maintenanceIncluded && terms.maintenancePrice != 0L) add(WorkCostKind.MAINTENANCE)
                    }
                    val shiftProvisional = shift.endedAt == null || shift.id in provisionalShifts ||
                        row.mileageSource == DayMileageSource.API_ESTIMATE ||
                        row.mileageSource == DayMileageSource.TIME_ESTIMATE || estimated.isNotEmpty()
                    shiftShares[key] = WorkCostShare(value, estimated, row.workMillis, preliminary = shiftProvisional)
                    val working = shiftWeights.getValue(shift.id)
                    val timeWeights = working.time[day.day].orEmpty()
                    val orderTime = timeWeights.values.sumOf { it }
                    // completeness = orderTime / max(workMillis, orderTime), so it lies between
                    // zero and one; 3 h of work with 2.25 h attributed to orders gives 0.75, so
                    // orders share 75% of rent, insurance and other and the rest stays unnamed.
                    val completeness = maxOf(row.workMillis.toBigDecimal(), orderTime).let { denominator ->
                        if (denominator.signum() == 0) BigDecimal.ZERO else divide(orderTime, denominator)
                    }
                    val perOrderRent = split(value.rent.multiply(completeness), timeWeights)
                    val perOrderInsurance = split(value.insurance.multiply(completeness), timeWeights)
                    val perOrderOther = split(value.other.multiply(completeness), timeWeights)
                    val meterFacts = working.meters[day.day].orEmpty()
                    val meterWeights = meterFacts.filterValues { it != null }
                        .mapValues { BigDecimal.valueOf(it.value!!) }
                    val denominator = meterWeights.values.sumOf { it }
                    // Every order of the shift has known mileage and the orders cover the whole work time.
                    val complete = meterFacts.isNotEmpty() && meterFacts.values.all { it != null } &&
                        completeness.compareTo(BigDecimal.ONE) == 0 &&
                        ordersByShift[shift.id].orEmpty().all { order ->
                            order.incoming.id in meterFacts || working.meters.values.any { order.incoming.id in it }
                        }
                    // Caps the fuel and maintenance charged to orders: order distances of 40
                    // against row mileage of 100 without full coverage give 0.4. With full
                    // coverage, or with API_ESTIMATE mileage built from those same distances,
                    // orders take everything, and with no order distance they take nothing.
                    val kmRatio = when {
                        denominator.signum() == 0 -> BigDecimal.ZERO
                        !complete && row.mileageSource != DayMileageSource.API_ESTIMATE ->
                            divide(denominator, maxOf(denominator, BigDecimal.valueOf(row.meters ?: 0)))
                        else -> BigDecimal.ONE
                    }
                    val perOrderFuel = split(value.fuel.multiply(kmRatio), meterWeights)
                    val perOrderMaintenance = split(value.maintenance.multiply(kmRatio), meterWeights)
                    (timeWeights.keys + meterFacts.keys).forEach { id ->
                        val order = WorkCosts(perOrderFuel[id].orZero(), perOrderMaintenance[id].orZero(),
                            perOrderRent[id].orZero(), perOrderInsurance[id].orZero(), perOrderOther[id].orZero())
                        // An order's kinds are estimated when the shift's are, when its distance
                        // is unknown though fuel or maintenance would be priced, or when it got no
                        // time share while the shift has rent, insurance or other.
                        val orderEstimated = buildSet {
                            addAll(estimated)
                            if (meterWeights[id] == null) {
                                if (shift.config.fuelPer100 != 0L || shift.config.electricityPer100 != 0L) add(WorkCostKind.FUEL)
                                if (!terms.maintenanceIncluded && terms.maintenancePrice != 0L) add(WorkCostKind.MAINTENANCE)
                            }
                            if (id !in timeWeights) listOf(WorkCostKind.RENT, WorkCostKind.INSURANCE, WorkCostKind.OTHER)
                                .filter { value.get(it).signum() != 0 }.forEach { add(it) }
                        }
                        orderShares[OrderCostKey(id, shift.id, day.day)] = WorkCostShare(
                            order, orderEstimated, timeWeights[id]?.toLong(), working.search[day.day]?.get(id)?.toLong(),
                            shiftProvisional || orderEstimated.isNotEmpty() || !complete,
                        )
                    }
                    // The keys carry shift and day, so only this shift-day's order shares are
                    // subtracted; the rest is the unnamed share.
                    val remainder = orderShares.filterKeys { it.shiftId == shift.id && it.day == day.day }
                        .values.map(WorkCostShare::costs).fold(WorkCosts.ZERO, WorkCosts::plus).let(value::minus)
                    unnamedShares[key] = remainder
                }
            // Whatever the shift splits left undistributed, such as the share of zero-weight
            // shifts, stays with the day.
            dayShares[day.day] = shiftDayCosts.minus(shiftShares.filterKeys { it.day == day.day }
                .values.map(WorkCostShare::costs).fold(WorkCosts.ZERO, WorkCosts::plus))
        }
        return UnifiedWorkCostProjection(days, shiftShares, orderShares, dayShares, unnamedShares)
    }

    /**
     * Every ratio here uses 12 decimal places rounded half up.
     */
    private fun divide(a: BigDecimal, b: BigDecimal): BigDecimal = a.divide(b, 12, RoundingMode.HALF_UP)

    private fun BigDecimal?.orZero(): BigDecimal = this ?: BigDecimal.ZERO

    // Splits the amount by the positive weights; the last key takes the rounding remainder.
    private fun <K> split(amount: BigDecimal, weights: Map<K, BigDecimal>): Map<K, BigDecimal> {
        val positive = weights.filterValues { it.signum() > 0 }
        val total = positive.values.sumOf { it }
        // Without positive weight the result is empty; callers read missing keys as zero, so the
        // amount falls into their remainder.
        if (total.signum() == 0) return emptyMap()
        var used = BigDecimal.ZERO
        return positive.entries.mapIndexed { index, (id, weight) ->
            val value = if (index == positive.size - 1) amount - used else amount.multiply(weight)
                .divide(total, 12, RoundingMode.DOWN)
            used += value
            id to value
        }.toMap()
    }

    /**
     * Cuts the shift at every span, pause, period edge and local midnight, so each interval lies
     * in one period and one date. It gives active time in API periods to orders and spreads each
     * order's distance over the dates it spans.
     */
    private fun weights(shift: Shift, spans: List<Span>, periods: UnifiedPeriods, now: Long, incomplete: Boolean): Weights {
        val end = shift.endedAt ?: now
        val time = mutableMapOf<LocalDate, MutableMap<String, BigDecimal>>()
        val search = mutableMapOf<LocalDate, MutableMap<String, BigDecimal>>()
        val meters = mutableMapOf<LocalDate, MutableMap<String, Long?>>()
        val bounds = sortedSetOf(shift.startedAt, end).apply {
            spans.forEach { add(it.start); add(it.end) }
            shift.pauses.forEach { add(it.start); add(it.end ?: end) }
            periods.periods.forEach { current ->
                if (shift.startedAt <= current.from && current.from <= end) add(current.from)
                current.until?.let { if (shift.startedAt <= it && it <= end) add(it) }
            }
            var date = periods.date(shift.startedAt).plusDays(1)
            while (date.atStartOfDay(periods.zone).toInstant().toEpochMilli() < end) {
                add(date.atStartOfDay(periods.zone).toInstant().toEpochMilli()); date = date.plusDays(1)
            }
        }
        val unresolved = mutableListOf<Triple<LocalDate, String, BigDecimal>>()
        val current = mutableMapOf<String, MutableMap<String, BigDecimal>>()
        bounds.zipWithNext().forEach { (start, finish) ->
            if (finish <= start || shift.activeBetween(start, finish) == 0L) return@forEach
            val period = periods.at(start)?.takeIf { it.source == "api" } ?: return@forEach
            // Spans with the period's binding that overlap the period; an open period has no upper
            // limit.
            val covering = spans.filter { it.binding == period.bindingId && it.start < (period.until ?: Long.MAX_VALUE) && it.end >= period.from }
            val complete = covering.filter { it.start < finish && it.end > start }
            // When no span overlaps this interval, the time goes to the earliest matching span
            // starting after it and is also recorded as search time.
            val next = if (complete.isEmpty() && !incomplete) covering.filter { it.start >= finish }.minByOrNull(Span::start)?.start else null
            val attribution = complete.ifEmpty { if (next == null) emptyList() else covering.filter { it.start == next } }
            val day = periods.date(start)
            val value = BigDecimal.valueOf(finish - start)
            if (attribution.isEmpty()) {
                // Time with no taker waits until every interval is done, then goes to the orders
                // of the same period in proportion to their time there.
                if (!incomplete) unresolved += Triple(day, period.id, value)
            } else split(value, attribution.associate { it.id to BigDecimal.ONE }).forEach { (id, part) ->
                time.add(day, id, part)
                if (complete.isEmpty()) search.add(day, id, part)
                val byOrder = current.getOrPut(period.id) { mutableMapOf() }
                byOrder[id] = (byOrder[id] ?: BigDecimal.ZERO) + part
            }
        }
        // Time without an attributable order goes to the orders of the same period.
        unresolved.forEach { (day, binding, value) ->
            split(value, current[binding].orEmpty()).forEach { (id, part) -> time.add(day, id, part) }
        }
        spans.forEach { span ->
            val intervals = buildMap<LocalDate, BigDecimal> {
                // A zero-length span puts its whole distance on the date it ends.
                if (span.start == span.end) put(periods.date(span.end), BigDecimal.ONE)
                else bounds.zipWithNext().forEach { (from, to) ->
                    if (from >= span.start && to <= span.end && to > from) {
                        val key = periods.date(from)
                        put(key, getOrDefault(key, BigDecimal.ZERO) + BigDecimal.valueOf(to - from))
                    }
                }
            }
            // Distance is split by the span's time per date; earlier dates are truncated to whole
            // units and the last date takes the rest, so 15 over a 2:1 split gives 10 then 5. An
            // unknown distance leaves null on every date, and the callers read that null as
            // missing mileage.
            val parts = span.meters?.toBigDecimal()?.let { split(it, intervals) }
            var used = span.meters
            intervals.keys.forEachIndexed { index, day ->
                val part = if (index == intervals.size - 1) used else parts?.get(day)?.toLong()
                if (part != null) used = requireNotNull(used) - part
                meters.getOrPut(day, ::mutableMapOf)[span.id] = part
            }
        }
        return Weights(time, search, meters)
    }

    /**
     * Adds value to the running total of id on that date, creating the date's map on first use.
     */
    private fun MutableMap<LocalDate, MutableMap<String, BigDecimal>>.add(day: LocalDate, id: String, value: BigDecimal) {
        val row = getOrPut(day, ::mutableMapOf)
        row[id] = (row[id] ?: BigDecimal.ZERO) + value
    }

    /**
     * An order's time window within the shift, its distance or null when unknown, and its binding
     * for matching periods.
     */
    private data class Span(val id: String, val start: Long, val end: Long, val meters: Long?, val binding: String?)

    /**
     * Per date and order: attributed milliseconds, the part of them that was search time before
     * the order, and distance, with null marking an unknown one.
     */
    private data class Weights(
        val time: Map<LocalDate, Map<String, BigDecimal>>,
        val search: Map<LocalDate, Map<String, BigDecimal>>,
        val meters: Map<LocalDate, Map<String, Long?>>,
    )
}
