/*
 * Works out the finance figures for one order card: the wait for the offer, the order's duration
 * and active time, cash on hand, per-order costs, tax, net result and whether the figures are
 * still preliminary. calculate tries three paths in turn. When a unified snapshot is present, it
 * answers from the snapshot's stored row and UnifiedWorkCosts. Otherwise, a requested
 * non-standalone shift whose ShiftProjection contains the order supplies the figures. Failing
 * both, it estimates costs here by splitting shift rent, insurance and other expenses across the
 * shift's orders by active time, using eligible and source for attribution and portions for the
 * split.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

object OrderCardCalculator {
    /**
     * Keeps the order next to its start and end, so sorting and coverage checks can still reach
     * the order's id.
     */
    private data class Interval(val order: IncomingOrder, val start: Long, val end: Long)

    /**
     * Starts at the calculation facts' start, else at receivedAt, and ends at completedAt; null
     * when either end is missing or the end precedes the start, so start 500 and end 400 gives
     * null while 500 to 500 gives a zero-length interval.
     */
    private fun interval(order: IncomingOrder): Interval? {
        val calculation = order.calculationFacts()
        val start = calculation?.startedAt ?: order.receivedAt ?: return null
        val end = order.completedAt ?: return null
        return end.takeIf { it >= start }?.let { Interval(order, start, it) }
    }

    // An order belongs to a shift only if it lies inside the shift and does not overlap any pause.
    private fun eligible(shift: Shift, order: Interval, now: Long): Boolean {
        // An order that ends after now, or starts before the shift, never counts. The retained
        // last order may run past the shift end if it started before that end. An open pause ends
        // at now, and a pause of zero or negative length is ignored. With pause 100..200, an
        // instant order at 150 is rejected, one at 200 is kept, and an order 200..300 that only
        // touches the pause end is kept too.
        if (shift.standalone || order.start < shift.startedAt || order.end > now) return false
        val retainedLastOrder = shift.retainLastOrder && shift.lastOrderId == order.order.id &&
            order.start < (shift.endedAt ?: now)
        if (!retainedLastOrder && order.end > (shift.endedAt ?: now)) return false
        return shift.pauses.none { pause ->
            val pauseEnd = pause.end ?: now
            pauseEnd > pause.start && if (order.start == order.end) {
                order.start in pause.start until pauseEnd
            } else {
                order.start < pauseEnd && order.end > pause.start
            }
        }
    }

    // Trips of the shift, overlaid with the orders attributed to it.
    private fun source(state: ProductSnapshot, shift: Shift, now: Long): List<IncomingOrder> {
        // Recorded trips are the base, keyed by id. An order assigned to this shift replaces its
        // trip with the accepted version, else the incoming one. An unassigned order joins only
        // when exactly one shift finds it eligible and that shift is this one, so ambiguous orders
        // land in no shift. Manually assigned orders are skipped, and route and details always
        // come from the incoming copy.
        val result = shift.trips.associateBy { it.id }.mapValues { (_, trip) -> IncomingOrder.fromTrip(trip) }
            .toMutableMap()
        state.orders.forEach { entry ->
            if (!entry.manualAssignment && (entry.shiftId == null || entry.shiftId == shift.id)) {
                if (entry.shiftId == null) {
                    val candidate = interval(entry.incoming) ?: return@forEach
                    val matches = state.shifts.filter { eligible(it, candidate, now) }.singleOrNull()
                    if (matches?.id != shift.id) return@forEach
                }
                val chosen = entry.accepted.takeIf { entry.shiftId == shift.id } ?: entry.incoming
                result[chosen.id] = chosen.copy(route = entry.incoming.route, details = entry.incoming.details)
            }
        }
        return result.values.toList()
    }

    /**
     * Keeps twelve decimal places with HALF_UP, so intermediate amounts stay precise until
     * allocation.
     */
    private fun divide(value: BigDecimal, divisor: Long): BigDecimal =
        value.divide(BigDecimal.valueOf(divisor), 12, RoundingMode.HALF_UP)

    /**
     * A closed shift splits the whole amount; an open one splits amount × total / max(plan,
     * total), with plan defaulting to twelve hours in milliseconds. For example, 1200 with weights
     * of 2 h and 1 h on an open shift gives a total of 3 h against 12 h, so 300 is split; on a
     * closed shift all 1200 is split. All-zero weights return zeros without dividing.
     */
    internal fun portions(amount: BigDecimal, weights: List<Long>, closed: Boolean, plan: Long = 12 * 60 * 60_000L): List<BigDecimal> {
        require(plan > 0 && weights.all { it >= 0 })
        val total = weights.sum()
        if (total == 0L) return weights.map { BigDecimal.ZERO }
        val denominator = if (closed) total else maxOf(plan, total)
        val exact = divide(amount.multiply(BigDecimal.valueOf(total)), denominator)
        return ShiftFinances.allocate(exact, weights)
    }

    /**
     * In the unified path the order argument supplies only the id and shiftId is ignored; the
     * order and its shift are read from the stored row.
     */
    fun calculate(
        state: ProductSnapshot,
        order: IncomingOrder,
        now: Long,
        shiftId: String? = null,
    ): OrderCardFinance {
        val raw = state.unified
        if (raw != null) {
            // single throws unless exactly one stored row carries this order's incoming id.
            val item = raw.toJson().rows("orders").single { it.getJSONObject("incoming").id("id") == order.id }
            val unifiedOrder = UnifiedDayAccounting.selectedTax(OrderCodec.decode(item.getJSONObject("incoming").toString()), item)
            val unifiedShift = state.shifts.singleOrNull { it.id == item.optionalId("shiftId") }
            val unifiedInterval = interval(unifiedOrder)
            // Costs come from UnifiedWorkCosts only for snapshot version 11 with a known shift and
            // costs recorded for this order; any other case falls to the return below, which
            // carries no costs and is always preliminary.
            if (raw.version == 11 && unifiedShift != null) {
                val work = UnifiedWorkCosts.calculate(raw, now)
                if (unifiedOrder.id in work.byOrder.keys.map { it.id }) {
                    val costs = work.order(unifiedOrder.id)
                    // A kind listed as unknown yields null, so the card shows it as missing rather
                    // than zero.
                    fun amount(kind: WorkCostKind) = costs.costs[kind].takeIf { kind !in costs.unknown }
                    val unifiedOnHand = unifiedOrder.knownOnHand()
                    val unifiedTax = unifiedOrder.dueTax()?.toBigDecimal()
                    // Profit is on-hand minus tax (zero if absent) minus the total of all costs,
                    // and null when on-hand is unknown.
                    val unifiedProfit = if (unifiedOnHand != null) unifiedOnHand.subtract(unifiedTax ?: BigDecimal.ZERO).subtract(costs.costs.total) else null
                    // Still preliminary while any figure is missing or the order has costs from today or later.
                    val unifiedPreliminary = costs.preliminary || listOf(unifiedOrder.gross, unifiedOrder.aggregator, unifiedOrder.park, unifiedOrder.withheldTax(), unifiedOrder.dueTax()).any { it == null } || work.byOrder.keys.filter { it.id == unifiedOrder.id }.any { it.day >= OutsideOperations.today(now, unifiedShift.config.zone) }
                    return OrderCardFinance(
                        unifiedOrder,
                        unifiedShift,
                        costs.searchMillis ?: 0,
                        unifiedInterval?.let { it.end - it.start },
                        costs.workMillis,
                        unifiedOnHand,
                        amount(WorkCostKind.FUEL),
                        amount(WorkCostKind.MAINTENANCE),
                        amount(WorkCostKind.RENT),
                        amount(WorkCostKind.INSURANCE),
                        amount(WorkCostKind.OTHER),
                        unifiedTax,
                        unifiedProfit,
                        unifiedPreliminary,
                    )
                }
            }
            val fallbackTax = unifiedOrder.dueTax()?.toBigDecimal()
            return OrderCardFinance(
                unifiedOrder,
                unifiedShift,
                null,
                unifiedInterval?.let { it.end - it.start },
                null,
                unifiedOrder.knownOnHand(),
                null,
                null,
                null,
                null,
                null,
                fallbackTax,
                null,
                true,
            )
        }
        val interval = interval(order)
        val recorded = state.orders.firstOrNull { it.incoming.id == order.id }
        val requested = shiftId ?: recorded?.shiftId
        val manualAssignment = recorded?.manualAssignment == true
        // A requested shift that already holds the order as a trip owns it outright.
        val finalizedOwner = state.shifts.firstOrNull { it.id == requested && !it.standalone && order.id in it.trips.map(Trip::id) }
        // Otherwise the order is attributed by time: exactly one eligible shift, among the
        // requested one or among all shifts if none is requested. A manual assignment disables
        // this.
        val resolved = finalizedOwner ?: if (interval != null) {
            state.shifts.filter { (requested == null || it.id == requested) && eligible(it, interval, now) }
                .singleOrNull()
                ?.takeIf { !manualAssignment }
        } else null
        // The owner is the requested non-standalone shift even when the order is not yet one of
        // its trips; if its projection lacks the order, the estimate below runs instead.
        val owner = state.shifts.firstOrNull { it.id == requested && !it.standalone } ?: finalizedOwner
        if (owner != null) {
            val projection = ShiftProjection.calculate(state, owner, now)
            val index = projection.orders.indexOfFirst { it.id == order.id }
            if (index >= 0) {
                val projected = projection.orders[index]
                val trip = projection.finance.trips.firstOrNull { it.tripId == projected.id }
                if (trip != null) {
                    val facts = projected.calculationFacts()
                    val activationStart = facts?.startedAt ?: projected.receivedAt
                    val projectedCompleted = projected.completedAt
                    // Time is counted from the previous projected order's completion, or from the
                    // shift start for the first order. offer is active time up to this order's
                    // start, duration is the plain time from start to completion, and active is
                    // active time up to completion.
                    val activationEnd = if (index == 0) owner.startedAt else projection.orders[index - 1].completedAt
                    val kilometersKnown = projected.knownDistance() != null
                    val onHand = trip.onHand.takeIf { projected.gross != null }
                    val offer = activationEnd?.let { start -> activationStart?.let { end -> owner.activeBetween(start, end).coerceAtLeast(0) } }
                    val duration = activationStart?.let { start -> projectedCompleted?.let { (it - start).coerceAtLeast(0) } }
                    val active = activationEnd?.let { start -> projectedCompleted?.let { owner.activeBetween(start, it) } }
                    // Fuel is shown only if the distance is known or both consumption rates are
                    // zero. Maintenance is shown if the distance is known, it is included in rent,
                    // or its price is zero. onHand needs a gross figure, and the net result needs
                    // onHand.
                    return OrderCardFinance(
                        projected,
                        owner,
                        offer,
                        duration,
                        active,
                        onHand,
                        trip.fuel.takeIf { kilometersKnown || (owner.config.fuelPer100 == 0L && owner.config.electricityPer100 == 0L) },
                        trip.maintenance.takeIf { kilometersKnown || owner.config.maintenanceIncludedInRent || owner.config.maintenancePrice == 0L },
                        trip.rent,
                        trip.insurance,
                        trip.other,
                        projected.dueTax()?.toBigDecimal(),
                        trip.clean.takeIf { onHand != null },
                        projection.finance.incomePreliminary || projection.finance.costsPreliminary,
                    )
                }
            }
        }
        // These remain null unless the order sits in a clean, non-overlapping sequence of its
        // shift's orders.
        var dispatchUnknown = false
        var allocatedRent: BigDecimal? = null
        var allocatedInsurance: BigDecimal? = null
        var allocatedOther: BigDecimal? = null
        var offerWait: Long? = null
        var orderActive: Long? = null
        // Shift costs are split between orders by their active time, only when the orders do not overlap.
        if (resolved != null && interval != null) {
            // The caller's copy of the order replaces any stored version with the same id.
            val orders = source(state, resolved, now).filter { it.id != order.id } + order
            // Recorded trip times take precedence, and ties on start are broken by id, so the
            // sequence is deterministic.
            val intervals = orders.mapNotNull { item -> allocationInterval(resolved, item) }
                .filter { eligible(resolved, it, now) }.sortedWith(compareBy<Interval> { it.start }.thenBy { it.order.id })
            // Neighbours may touch but not overlap, and two instant orders may not share an
            // instant. Every order assigned to this shift must also have an eligible interval; one
            // with no interval makes none return true and so fails coverage. If coverage fails,
            // index is -1 and every allocated cost stays null.
            val covered = intervals.zipWithNext().all { (a, b) -> a.end <= b.start && (a.start != a.end || b.start != b.end || a.start != b.start) } &&
                state.orders.none { it.shiftId == resolved.id && (eligible(resolved, allocationInterval(resolved, it.accepted ?: it.incoming) ?: return@none true, now)).not() }
            val index = if (covered) intervals.indexOfFirst { it.order.id == order.id } else -1
            if (index >= 0) {
                // Each order's weight is activeBetween from the previous order's end (or the shift
                // start) to its own end, so idle time before an order is charged to that order.
                fun start(position: Int): Long = if (position == 0) resolved.startedAt else intervals[position - 1].end
                // Dispatch is unsettled when any order in the sequence is not yet a recorded trip
                // or is still pending.
                dispatchUnknown = intervals.any { interval -> interval.order.id !in resolved.trips.map(Trip::id) || state.orders.firstOrNull { it.incoming.id == interval.order.id }?.pending == true }
                val durations = intervals.indices.map { position -> resolved.activeBetween(start(position), intervals[position].end) }
                offerWait = resolved.activeBetween(start(index), intervals[index].start)
                orderActive = durations[index]
                if (durations.sum() > 0) {
                    val closed = resolved.endedAt != null
                    allocatedRent = portions(resolved.rent.toBigDecimal(), durations, closed)[index]
                    // Insurance counts as zero when it is already included in rent.
                    val insuranceAmount = if (resolved.config.insuranceIncludedInRent) BigDecimal.ZERO else resolved.insuranceAmount()
                    allocatedInsurance = portions(insuranceAmount, durations, closed)[index]
                    // Other expenses exclude the category "Топливо", and each is reduced by the
                    // part it marks as covering maintenance.
                    val expenseTotal = resolved.expenses.filter { it.category != "Топливо" }.fold(BigDecimal.ZERO) { total, expense ->
                        total.add(expense.amount.toBigDecimal()).subtract(expense.maintenanceCovered ?: BigDecimal.ZERO)
                    }
                    allocatedOther = portions(expenseTotal, durations, closed)[index]
                } else {
                    // With no active time to weigh by, a cost is zero only when there is nothing
                    // to split; otherwise it is unknown.
                    allocatedRent = if (resolved.rent == 0L) BigDecimal.ZERO else null
                    allocatedInsurance = if (resolved.insuranceAmount().signum() == 0 || resolved.config.insuranceIncludedInRent) BigDecimal.ZERO else null
                    allocatedOther = if (resolved.expenses.any { it.category != "Топливо" }) null else BigDecimal.ZERO
                }
            }
        }
        val priceConfig = resolved?.config ?: state.config
        val distance = order.knownDistance()
        val matchingTrip = resolved?.trips?.firstOrNull { it.id == order.id }
        val projectedTrip = if (matchingTrip != null && resolved != null) ShiftProjection.calculate(state, resolved, now).finance.trips.firstOrNull { it.tripId == order.id } else null
        // Prices come first from the shift's trip, then from the recorded order, then from the
        // snapshot prices at the order's start, or at now if it has no interval.
        val prices = when {
            priceConfig == null -> null
            matchingTrip != null -> matchingTrip.energyPrices ?: EnergyPrices(
                matchingTrip.fuelPrice?.toBigDecimal() ?: EnergyPrices.from(priceConfig).fuel,
                matchingTrip.electricityPrice?.toBigDecimal() ?: EnergyPrices.from(priceConfig).electricity,
            )
            else -> state.orders.firstOrNull { it.incoming.id == order.id }?.energyPrices ?: state.pricesAt(interval?.start ?: now, priceConfig)
        }
        // The rate adds each consumption-per-100 figure times its price, and the cost is distance
        // times that rate divided by 10,000,000.
        var fuel = if (priceConfig != null && distance != null && prices != null) {
            val distanceValue = distance.toBigDecimal()
            val rate = BigDecimal.valueOf(priceConfig.fuelPer100).multiply(prices.fuel)
                .add(BigDecimal.valueOf(priceConfig.electricityPer100).multiply(prices.electricity))
            divide(distanceValue.multiply(rate), 10_000_000)
        } else null
        var maintenance = if (priceConfig?.maintenanceIncludedInRent == true) {
            BigDecimal.ZERO
        } else if (priceConfig != null && distance != null) {
            // The maintenance price applies per interval, and the interval in kilometres is
            // multiplied by 1000.
            divide(distance.toBigDecimal().multiply(BigDecimal.valueOf(priceConfig.maintenancePrice)), priceConfig.maintenanceIntervalKm * 1_000)
        } else null
        val shiftProjection = resolved?.maintenanceCostSnapshot
        // When the shift carries a maintenance snapshot, the projected maintenance replaces the
        // estimate.
        if (projectedTrip != null && shiftProjection != null) maintenance = projectedTrip.maintenance
        // For an ended shift, projected fuel and maintenance are used only if the order's
        // financial value still matches its recorded trip, so an edited order keeps the fresh
        // estimate.
        if (matchingTrip != null && resolved?.endedAt != null) {
            val snapshot = IncomingOrder.fromTrip(matchingTrip).copy(source = order.source)
            if (snapshot.financialValue() == order.financialValue() && projectedTrip != null) {
                fuel = projectedTrip.fuel
                maintenance = projectedTrip.maintenance
            }
        }
        val onHand = order.knownOnHand()
        val tax = order.dueTax()?.toBigDecimal()
        val costs = listOf(fuel, maintenance, allocatedRent, allocatedInsurance, allocatedOther, tax)
        // Missing costs count as zero here but mark the result preliminary below.
        val net = onHand?.let { value -> value.subtract(costs.filterNotNull().fold(BigDecimal.ZERO, BigDecimal::add)) }
        // The result stays preliminary for an unresolved or open shift, unsettled dispatch, any
        // missing cost or deduction, an in-progress or pending order, or details without a pickup
        // distance.
        val preliminary = dispatchUnknown ||
            resolved?.endedAt == null ||
            costs.any { it == null } ||
            listOf(order.aggregator, order.park, order.withheldTax()).any { it == null } ||
            order.status == "in_progress" ||
            state.orders.firstOrNull { it.incoming.id == order.id }?.pending == true ||
            (order.details != null && order.details?.pickupMeters == null)
        return OrderCardFinance(
            order,
            resolved,
            offerWait,
            interval?.let { it.end - it.start },
            orderActive,
            onHand,
            fuel,
            maintenance,
            allocatedRent,
            allocatedInsurance,
            allocatedOther,
            tax,
            net,
            preliminary,
        )
    }

    /**
     * Uses the received and completed times of the shift's recorded trip with this id, else the
     * order's own interval.
     */
    private fun allocationInterval(shift: Shift, order: IncomingOrder): Interval? =
        shift.trips.firstOrNull { it.id == order.id }?.let { Interval(order, it.receivedAt, it.completedAt) } ?: interval(order)
}
