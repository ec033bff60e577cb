/*
 * Computes a shift's cost breakdown: calculate sorts the trips and derives per-trip shares of
 * energy, maintenance, rent, insurance and other expenses. It returns these shares as TripFinance
 * rows together with shift totals. Each share list comes from allocate, whose weights are the trip
 * values plus, for most lists, one trailing entry for distance or time outside trips. All
 * arithmetic is BigDecimal, and intermediate division is done at 12 decimal places.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

internal object ShiftFinances {
    /**
     * Cost is meters times the combined fuel and electricity price term, divided by 10,000,000;
     * zero meters gives zero.
     */
    private fun energy(meters: Long, config: DriverConfig, fuelPrice: BigDecimal, electricityPrice: BigDecimal): BigDecimal =
        divide(BigDecimal(meters).multiply(BigDecimal(config.fuelPer100).multiply(fuelPrice).add(BigDecimal(config.electricityPer100).multiply(electricityPrice))), 10_000_000L)

    private fun divide(value: BigDecimal, divisor: Long): BigDecimal {
        // A zero or negative divisor throws IllegalArgumentException, for example when
        // maintenanceIntervalKm is 0.
        require(divisor > 0)
        return value.divide(BigDecimal(divisor), 12, RoundingMode.HALF_UP)
    }

    // Splits the amount by weight; the last positive weight takes the rounding remainder.
    internal fun allocate(amount: BigDecimal, weights: List<Long>): List<BigDecimal> {
        require(weights.all { it >= 0 })
        val total = weights.sum()
        // A zero total, which includes an empty list, returns all zeros, so the amount is not
        // distributed at all.
        if (total == 0L) return weights.map { BigDecimal.ZERO }

        // For example, amount 10 with weights [1,1,1,0] gives 3.333333333333 twice (rounded down),
        // then the remainder 3.333333333334, then 0, which sums exactly to 10.
        val lastPositive = weights.indexOfLast { it > 0 }
        var remainder = amount
        return weights.mapIndexed { index, weight ->
            val value = if (weight == 0L) BigDecimal.ZERO
            else if (index == lastPositive) remainder
            else (amount * BigDecimal(weight)).divide(BigDecimal(total), 12, RoundingMode.DOWN)
            remainder -= value
            value
        }
    }

    fun calculate(
        s: Shift,
        now: Long,
    ): ShiftFinance {
        // This order decides which trip precedes which when segments are built.
        val trips = s.trips.sortedWith(compareBy<Trip> { it.receivedAt }.thenBy { it.id })
        val remainingMeters = (s.totalMeters() - trips.sumOf { it.meters }).coerceAtLeast(0)
        // There is one weight per trip plus a trailing weight for uncovered meters, so lists built
        // from these weights are one entry longer than trips.
        val weights = trips.map { it.meters } + remainingMeters
        val azimuth = s.formulaVersion == "azimuth-local-v1"
        val tripEnergy = if (azimuth) {
            // The whole distance is priced once at config prices, rounded to whole units, then
            // split by meters.
            allocate(energy(s.totalMeters(), s.config, BigDecimal.valueOf(s.config.fuelPrice), BigDecimal.valueOf(s.config.electricityPrice)).setScale(0, RoundingMode.HALF_UP), weights)
        } else {
            // Each trip falls back from its energyPrices to its legacy price fields and then to
            // config; the trailing entry uses the closing prices.
            trips.map { trip ->
                energy(
                    trip.meters,
                    s.config,
                    trip.energyPrices?.fuel ?: trip.fuelPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(s.config).fuel,
                    trip.energyPrices?.electricity ?: trip.electricityPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(s.config).electricity,
                )
            } + energy(
                remainingMeters,
                s.config,
                s.closingEnergyPrices?.fuel ?: s.closingFuelPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(s.config).fuel,
                s.closingEnergyPrices?.electricity ?: s.closingElectricityPrice?.let(BigDecimal::valueOf) ?: EnergyPrices.from(s.config).electricity,
            )
        }
        val maintenance = divide(BigDecimal(s.totalMeters()) * BigDecimal(s.config.maintenancePrice), s.config.maintenanceIntervalKm * 1000L)
            .let { if (azimuth) it.setScale(0, RoundingMode.HALF_UP) else it }
            .let { s.maintenanceCostSnapshot ?: it }
        val tripMaintenance = allocate(maintenance, weights)
        // Each segment runs from the previous trip's completion, or from the shift start, to this
        // trip's completion.
        val segments = trips.mapIndexed { index, trip -> s.activeBetween(if (index == 0) s.startedAt else trips[index - 1].completedAt, trip.completedAt) }
        val tripActiveTime = segments.sum()
        val offerIdleTime = (s.workMillis(now) - tripActiveTime).coerceAtLeast(0)
        // Rent and insurance get a trailing share for work time outside the segments.
        val rent = allocate(BigDecimal(s.rent), segments + offerIdleTime)
        val insurance = allocate(s.insuranceAmount(), segments + offerIdleTime)
        val expenses = s.expenses
            .filter { it.category != "Топливо" }
            .fold(BigDecimal.ZERO) { total, expense -> total.add(BigDecimal(expense.amount)).subtract(expense.maintenanceCovered ?: BigDecimal.ZERO) }
        // Expenses have no trailing entry; if every segment is zero, every trip gets zero.
        val allocatedExpenses = allocate(expenses, segments)
        val tripRows = trips.mapIndexed { index, trip ->
            val capacity = tripActiveTime > 0
                    || (s.rent == 0L && s.insuranceAmount().signum() == 0 && expenses.signum() == 0)
            TripFinance(trip.id, tripEnergy[index], tripMaintenance[index], rent[index], insurance[index], allocatedExpenses[index], BigDecimal(trip.unpaidTax), BigDecimal(trip.onHand()), capacity)
        }
        val energyTotal = tripEnergy.fold(BigDecimal.ZERO, BigDecimal::add)
        val rentTotal = BigDecimal(s.rent)
        val insuranceTotal = s.insuranceAmount()
        val taxTotal = trips.fold(BigDecimal.ZERO) { total, trip -> total + BigDecimal(trip.unpaidTax) }
        val bonusTotal = s.bonuses.fold(BigDecimal.ZERO) { total, operation ->
            val amount = if (s.config.taxStatus == "patent") BigDecimal.ZERO
            else if (operation.source == "yandex_fleet") operation.costs() ?: BigDecimal.ZERO
            else requireNotNull(operation.costs())
            total.add(amount)
        }
        return ShiftFinance(
            energyTotal,
            maintenance,
            rentTotal,
            insuranceTotal,
            expenses,
            taxTotal.add(bonusTotal),
            BigDecimal(s.onHand()),
            tripRows,
        )
    }
}
