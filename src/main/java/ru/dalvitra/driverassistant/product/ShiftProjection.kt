/*
 * Projects a shift's money and distance figures from a product snapshot. orders builds the shift's
 * order list: trips first, then non-manual snapshot orders with the same id replacing them, sorted
 * by receipt time then id. calculate sums gross, aggregator, park and withheld tax with
 * completeness flags. It spreads fuel, maintenance, rent, insurance and other expenses across
 * those orders and packs everything into a ShiftFinance and ShiftProjectionResult. Shifts held in
 * the legacy snapshot are recomputed against it. Standalone shifts skip per-order allocation.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

const val SHIFT_PROJECTION_FORMULA = "azimuth-known-finance-v3"

/**
 * Returns null when gross is unknown. Otherwise it subtracts whichever deductions are known,
 * treating missing ones as zero. For example, gross 1000, aggregator 200, park null and tax 50
 * give 750.
 */
internal fun IncomingOrder.knownOnHand(): BigDecimal? = gross?.let { amount ->
    BigDecimal.valueOf(amount).subtract(listOfNotNull(aggregator, park, this.withheldTax()).fold(BigDecimal.ZERO) { sum, value ->
        sum.add(BigDecimal.valueOf(value))
    })
}

object ShiftProjection {
    fun orders(state: ProductSnapshot, shift: Shift): List<IncomingOrder> {
        val projected = buildMap {
            shift.trips.forEach { trip -> put(trip.id, IncomingOrder.fromTrip(trip)) }
            state.orders.asSequence()
                .filter { it.shiftId == shift.id && !it.manualAssignment }
                .forEach { entry ->
                    val accepted = entry.accepted ?: entry.incoming
                    // When accepted is null, accepted is the incoming order itself, so this is
                    // trivially true.
                    val acceptedSameSnapshot =
                        accepted.receivedAt == entry.incoming.receivedAt &&
                            accepted.completedAt == entry.incoming.completedAt &&
                            accepted.status == entry.incoming.status
                    // Incoming calculation facts are only reused when the accepted order is the same snapshot
                    val calculation = accepted.calculationFacts()
                        ?: entry.incoming.calculationFacts()?.takeIf { acceptedSameSnapshot }
                    // Keyed by the accepted id, so an order with a trip's id replaces that trip's
                    // projection.
                    put(accepted.id, accepted.copy(calculation = calculation))
                }
        }
        return projected.values
            .map { projectedOrder ->
                when {
                    // Orders get the shift config's tax status only when the snapshot has no
                    // unified state.
                    state.unified == null -> projectedOrder.withTaxStatus(shift.config)
                    else -> projectedOrder
                }
            }
            .sortedWith(compareBy<IncomingOrder> { it.receivedAt }.thenBy { it.id })
    }

    fun calculate(state: ProductSnapshot, shift: Shift, now: Long): ShiftProjectionResult {
        // A shift present in the legacy snapshot is recomputed entirely against that snapshot,
        // with legacyCutover as the clock. A missing cutover throws, and so does a duplicated
        // shift id, through single.
        state.legacy?.takeIf { legacy -> legacy.shifts.any { it.id == shift.id } }?.let { legacy ->
            return calculate(legacy, legacy.shifts.single { it.id == shift.id }, requireNotNull(state.legacyCutover))
        }
        val current = if (shift.standalone) emptyList() else orders(state, shift)
        val financial = current.mapNotNull { state.financialOrder(it) }
        // Keeps active operations whose includedInOrder is false or null. Operations already
        // counted inside an order are dropped.
        val operations = shift.bonuses
            .mapNotNull { operation -> state.financialOperation(operation) }
            .filter { it.active && it.includedInOrder != true }
        // An empty financial list never triggers the all-orders case, so only the patent status
        // excludes tax then.
        val taxExcludedByProductRules = shift.config.taxStatus == "patent" ||
            (financial.isNotEmpty() && financial.all { it.excludesTax() })
        // An operation's gross is added only when includedInOrder is explicitly false. A null flag
        // contributes a null entry, which marks gross incomplete.
        val gross = calculateAmount(
            orders = financial,
            selector = { it.gross },
            extra = operations.map { operation -> operation.exactGross().takeIf { operation.includedInOrder == false } } +
                shift.incomes.map { BigDecimal.valueOf(it.amount) } + listOfNotNull(shift.reportedIncome?.let { BigDecimal.valueOf(it) })
        )
        val aggregator = calculateAmount(financial, { it.aggregator }, operations.map { it.aggregator?.let(BigDecimal::valueOf) })
        val park = calculateAmount(financial, { it.park }, operations.map { it.park?.let(BigDecimal::valueOf) })
        // With tax excluded, operations contribute zero, so a missing operation tax cannot mark
        // the total incomplete.
        val withheld = calculateAmount(financial, { it.withheldTax() }, operations.map { operation ->
            if (taxExcludedByProductRules) BigDecimal.ZERO else operation.tax?.let(BigDecimal::valueOf)
        })
        val workMillis = OrderAttribution.workMillis(state, shift, now)
        // Inside this branch incomeKnown reduces to whether a reported income exists. The result
        // carries no order meters, and its known meters are the entered meters.
        if (shift.standalone) {
            val calculated = shift.finances(now).copy(
                incomeKnown = !shift.standalone || shift.reportedIncome != null,
                incomePreliminary = OrderAttribution.partial(state, shift) ||
                    state.legacyFinance?.reviewShifts?.contains(shift.id) == true
            )
            return ShiftProjectionResult(calculated, current, gross, aggregator, park, withheld, null, shift.totalMeters(), workMillis, taxExcludedByProductRules, shift.enteredMeters())
        }
        val reportedDistances = current.map { it.knownDistance() ?: 0L }
        // Null when orders exist but none reports a distance. A shift with no orders yields 0.
        val reportedDistance = current.takeIf { orders -> orders.isEmpty() || orders.any { it.knownDistance() != null } }
            ?.let { reportedDistances.sum() }
        // The entered meter reading is used only once the shift has ended.
        val enteredDistance = shift.enteredMeters().takeIf { shift.endedAt != null }
        val distance = enteredDistance ?: reportedDistance ?: 0L
        // Distance not covered by orders, clamped at zero. For example, 50000 m against orders of
        // 30000 and 15000 m leaves 5000.
        val serviceMeters = (distance - reportedDistances.sum()).coerceAtLeast(0)
        val localFormula = shift.formulaVersion == "azimuth-local-v1"
        // Each order's fuel is computed at that order's own prices over its reported distance.
        var fuelShares = current.mapIndexed { index, order ->
            calculateEnergy(shift.config, reportedDistances[index], energyPrices(state, shift, order))
        }
        if (localFormula) {
            val fuelTotal = calculateEnergy(
                shift.config,
                distance,
                EnergyPrices(BigDecimal.valueOf(shift.config.fuelPrice), BigDecimal.valueOf(shift.config.electricityPrice))
            ).setScale(0, RoundingMode.HALF_UP)
            // Splits the rounded whole-distance total over the order distances, with service
            // meters as the final entry. Dropping that entry leaves exactly one share per order.
            fuelShares = ShiftFinances.allocate(fuelTotal, reportedDistances + serviceMeters)
                .dropLast(1)
        } else if (enteredDistance != null && reportedDistances.sum() > enteredDistance) {
            // Scale order fuel down to the entered distance; the last positive share takes the rounding remainder
            val leftover = fuelShares.fold(BigDecimal.ZERO, BigDecimal::add)
                .multiply(BigDecimal.valueOf(enteredDistance))
                .divide(BigDecimal.valueOf(reportedDistances.sum()), RoundingMode.HALF_EVEN)
            var allocatedLeftover = leftover
            // Later shares are zero or negative, so they keep their own scaled values. The last
            // positive share absorbs whatever is left.
            val reportedFuel = fuelShares.indexOfLast { it.signum() > 0 }
            // Example: shares 10 and 20 for 30000 reported metres with 15000 entered give leftover
            // 15. The first share becomes 5 and the last becomes 15 − 5 = 10.
            fuelShares = fuelShares.mapIndexed { index, item ->
                (if (index == reportedFuel) allocatedLeftover else item.multiply(BigDecimal.valueOf(enteredDistance))
                    .divide(BigDecimal.valueOf(reportedDistances.sum()), RoundingMode.HALF_EVEN))
                    .also { allocatedLeftover = allocatedLeftover.subtract(it) }
            }
        }
        // Under the v1 formula, fuel is the rounded total minus the order shares, so shares plus
        // fuel equal the rounded total. Otherwise it covers only the service meters, at closing
        // prices, falling back field by field to config prices.
        val fuel = if (localFormula) {
            calculateEnergy(
                shift.config,
                distance,
                EnergyPrices(BigDecimal.valueOf(shift.config.fuelPrice), BigDecimal.valueOf(shift.config.electricityPrice))
            ).setScale(0, RoundingMode.HALF_UP).subtract(fuelShares.fold(BigDecimal.ZERO, BigDecimal::add))
        } else {
            calculateEnergy(
                shift.config,
                serviceMeters,
                shift.closingEnergyPrices ?: EnergyPrices(shift.closingFuelPrice?.let(BigDecimal::valueOf)
                    ?: EnergyPrices.from(shift.config).fuel, shift.closingElectricityPrice?.let(BigDecimal::valueOf)
                    ?: EnergyPrices.from(shift.config).electricity)
            )
        }
        // A stored snapshot is reused only when the distance matches the shift's total meters.
        // Otherwise the cost is distance × price ÷ (interval km × 1000), so 10000 m at 500000 per
        // 10 km gives 500000.
        val maintenanceTotal = if (shift.config.maintenanceIncludedInRent) BigDecimal.ZERO else {
            shift.maintenanceCostSnapshot?.takeIf { distance == shift.totalMeters() }
                ?: BigDecimal.valueOf(distance).multiply(BigDecimal.valueOf(shift.config.maintenancePrice))
                    .divide(BigDecimal.valueOf(shift.config.maintenanceIntervalKm * 1000), 12, RoundingMode.HALF_UP)
                    .let { if (localFormula) it.setScale(0, RoundingMode.HALF_UP) else it }
        }
        // The list has one extra trailing share for service meters; the per-trip mapping reads
        // only the order indexes.
        val maintenance = ShiftFinances.allocate(maintenanceTotal, reportedDistances + serviceMeters)
        // Each order's span runs from the previous order's completion, or the shift start for the
        // first order, to its own completion. An order without a completion gets 0. If the
        // previous order lacks one, the span starts at this order's own completion.
        val durations = current.mapIndexed { index, order ->
            order.completedAt?.let { completedAt ->
                val startedAt = if (index == 0) shift.startedAt else current[index - 1].completedAt ?: completedAt
                shift.activeBetween(startedAt, completedAt)
            } ?: 0L
        }
        val closed = shift.endedAt != null
        val rent = calculateFixed(durations, closed, BigDecimal.valueOf(shift.rent))
        val insuranceTotal = if (shift.config.insuranceIncludedInRent) BigDecimal.ZERO else shift.insuranceAmount()
        val insurance = calculateFixed(durations, closed, insuranceTotal)
        // The fuel category is left out because fuel cost comes from the distance calculation
        // above. Each expense is reduced by any maintenanceCovered amount.
        val expenseTotal = shift.expenses.filterNot { it.category == "Топливо" }.fold(BigDecimal.ZERO) { total, expense ->
            total.add(BigDecimal.valueOf(expense.amount)).subtract(expense.maintenanceCovered ?: BigDecimal.ZERO)
        }
        val expense = calculateFixed(durations, closed, expenseTotal)
        val trips = current.mapIndexed { index, order ->
            val income = state.financialOrder(order)
            // Orders without financial data get zero gross and zero deductions.
            val grossAmount = income?.gross?.let(BigDecimal::valueOf) ?: BigDecimal.ZERO
            val deductions = listOfNotNull(income?.aggregator, income?.park, income?.let { it.withheldTax() }).fold(BigDecimal.ZERO) { total, item ->
                total.add(BigDecimal.valueOf(item))
            }
            TripFinance(order.id, fuelShares[index], maintenance[index], rent[index], insurance[index], expense[index], income?.let { it.dueTax() }?.let(BigDecimal::valueOf) ?: BigDecimal.ZERO, grossAmount.subtract(deductions), durations.sum() > 0L)
        }
        val onHand = trips.fold(BigDecimal.ZERO) { total, item -> total.add(item.onHand) }
        // With tax excluded, an operation's tax and unpaidTax are zeroed first. Yandex Fleet
        // operations use knownOnHand; the rest use onHand. A null amount adds zero.
        val operationsOnHand = operations.fold(BigDecimal.ZERO) { total, item ->
            val operationWithoutOwnerExpenses = if (taxExcludedByProductRules) item.copy(
                tax = 0L,
                unpaidTax = 0L
            ) else item
            val amount = if (operationWithoutOwnerExpenses.source == "yandex_fleet") operationWithoutOwnerExpenses.knownOnHand() else operationWithoutOwnerExpenses.onHand()
            total.add(amount ?: BigDecimal.ZERO)
        }
        // Despite its name, this is the full income on hand: orders, operations, extra incomes and
        // the reported income.
        val bonuses = onHand.add(operationsOnHand).add(BigDecimal.valueOf(shift.incomes.sumOf { it.amount }))
            .add(BigDecimal.valueOf(shift.reportedIncome ?: 0L))
        // A closure is complete only for a closed shift with an entered distance, every order
        // distance known, every due tax known, and every operation's inclusion flag set. Operation
        // unpaid tax must also be known, unless tax is excluded.
        val closureComplete = closed && enteredDistance != null &&
            current.none { it.knownDistance() == null } &&
            financial.all { it.dueTax() != null } &&
            operations.all { operation -> operation.includedInOrder != null && (taxExcludedByProductRules || operation.unpaidTax != null) }
        // The fuel argument adds every order share to the remaining fuel. The tax argument adds
        // known due taxes to operation costs, unless tax is excluded. The flags follow: income is
        // known when gross has any known part, income is preliminary when any sum is incomplete or
        // the shift is under legacy review, and the result stays open until the closure is
        // complete.
        val calculated = ShiftFinance(
            fuelShares.fold(fuel, BigDecimal::add),
            maintenanceTotal,
            BigDecimal.valueOf(shift.rent),
            if (shift.config.insuranceIncludedInRent) BigDecimal.ZERO else shift.insuranceAmount(),
            expenseTotal,
            financial.mapNotNull { it.dueTax() }.fold(BigDecimal.ZERO) { total, item -> total.add(BigDecimal.valueOf(item)) }
                .add(operations.fold(BigDecimal.ZERO) { total, item -> total.add(if (taxExcludedByProductRules) BigDecimal.ZERO else item.costs() ?: BigDecimal.ZERO) }),
            bonuses,
            trips,
            gross.value != null,
            (gross.incomplete || aggregator.incomplete || park.incomplete || withheld.incomplete ||
                state.legacyFinance?.reviewShifts?.contains(shift.id) == true),
            !closureComplete,
            workMillis
        )
        // orderMeters is the order-reported distance, totalMeters the chosen distance, and
        // knownMeters the entered distance, falling back to the reported one.
        return ShiftProjectionResult(
            calculated,
            current,
            gross,
            aggregator,
            park,
            withheld,
            reportedDistance,
            distance,
            workMillis,
            taxExcludedByProductRules,
            enteredDistance ?: reportedDistance
        )
    }

    /**
     * Resolves prices in order: config prices under the v1 formula, then the trip's stored prices,
     * then the snapshot order's stored prices. Next come the trip's individual prices with config
     * fallback. Last come snapshot prices at the order's start, receipt or the shift start.
     */
    internal fun energyPrices(state: ProductSnapshot, shift: Shift, order: IncomingOrder): EnergyPrices {
        if (shift.formulaVersion == "azimuth-local-v1") {
            return EnergyPrices(
                fuel = BigDecimal.valueOf(shift.config.fuelPrice),
                electricity = BigDecimal.valueOf(shift.config.electricityPrice)
            )
        }
        val legacyTrip = shift.trips.firstOrNull { it.id == order.id }
        legacyTrip?.energyPrices?.let { return it }
        state.orders.firstOrNull { it.incoming.id == order.id }?.energyPrices?.let { return it }
        val assignedPrices = legacyTrip?.let {
            EnergyPrices(
                fuel = it.fuelPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(shift.config).fuel,
                electricity = it.electricityPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(shift.config).electricity
            )
        }
        if (assignedPrices != null) return assignedPrices
        val pricingTime = order.calculationFacts()?.startedAt ?: order.receivedAt ?: shift.startedAt
        return state.pricesAt(pricingTime, shift.config)
    }

    /**
     * Computes metres × (fuel per-100 × fuel price + electricity per-100 × electricity price) ÷ 10
     * 000 000, at 12 decimals. For example, 100000 m, fuel per-100 of 800, fuel price 50 and no
     * electricity give 400.
     */
    private fun calculateEnergy(config: DriverConfig, meters: Long, prices: EnergyPrices): BigDecimal =
        BigDecimal.valueOf(meters)
            .multiply(BigDecimal.valueOf(config.fuelPer100).multiply(prices.fuel)
                .add(BigDecimal.valueOf(config.electricityPer100).multiply(prices.electricity)))
            .divide(BigDecimal(10_000_000), 12, RoundingMode.HALF_UP)

    private fun calculateFixed(millis: List<Long>, complete: Boolean, monthlyAmount: BigDecimal): List<BigDecimal> =
        OrderCardCalculator.portions(monthlyAmount, millis, complete)

    /**
     * Non-null values are summed, and any null entry sets the incomplete flag. For example, [100,
     * null, 50] gives 150 and incomplete. An empty list gives 0, while a list of only nulls gives
     * an unknown value.
     */
    private fun calculateAmount(
        orders: List<IncomingOrder>,
        selector: (IncomingOrder) -> Long?,
        extra: List<BigDecimal?> = emptyList()
    ): KnownMoney {
        val values = (orders.map(selector).map { it?.let { raw -> BigDecimal.valueOf(raw) } } + extra)
        val known = if (values.isEmpty()) BigDecimal.ZERO else values.filterNotNull()
            .takeIf { it.isNotEmpty() }
            ?.fold(BigDecimal.ZERO, BigDecimal::add)
        return KnownMoney(known, values.any { it == null })
    }
}
