/*
 * Builds and applies a correction to one shift when an energy purchase expense is edited or
 * removed. preview and removal both go through evaluate. evaluate puts the change into a copy of
 * the shift and reprices the trips and closing prices that depended on the old expense. It also
 * marks the shift as azimuth-local-v2 and reprices the stored orders. The result keeps the source
 * snapshot without drafts, so apply can reject it if the state has since changed. apply also
 * re-runs evaluate with the same time to confirm the preview still matches, then returns the
 * corrected result with the current drafts.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

internal object EnergyCorrections {
    fun preview(state: ProductSnapshot, shiftId: String, edited: Expense, now: Long): EnergyCorrection =
        evaluate(state, shiftId, edited.id, edited, now)

    fun removal(state: ProductSnapshot, shiftId: String, expenseId: String, now: Long): EnergyCorrection =
        evaluate(state, shiftId, expenseId, null, now)

    private fun evaluate(
        state: ProductSnapshot,
        shiftId: String,
        expenseId: String,
        edited: Expense?,
        now: Long,
    ): EnergyCorrection {
        val before = state.shifts.single { it.id == shiftId }
        val old = before.expenses.single { it.id == expenseId }
        // Only an expense that already carries energy can be corrected. An edit must also keep the
        // energy kind and creation time and use the category literal checked here, while removal
        // skips these edit checks.
        require(old.energy != null && (edited == null || (
            edited.energy != null &&
                old.energy.kind == edited.energy.kind &&
                old.createdAt == edited.createdAt &&
                edited.category == "Топливо"
            )
        )) { "Вид энергии и время покупки нельзя менять" }
        require(now >= old.createdAt) { "Проверьте время телефона" }
        val after = if (edited == null) {
            before.copy(expenses = before.expenses.filterNot { it.id == expenseId })
        } else {
            before.addExpense(edited)
        }
        val afterState = state.copy(
            shifts = state.shifts.map { shift -> if (shift.id == shiftId) after else shift },
        )
        // A moment is affected when, in the unedited state, the purchase found for that time and
        // kind is the old expense. corrected then replaces only that kind's price with the one
        // afterState gives at the same moment and leaves the other price as passed in.
        fun affected(at: Long) =
            state.energyPurchaseAt(at, before.config, old.energy.kind)?.id == old.id

        fun corrected(prices: EnergyPrices, at: Long): EnergyPrices {
            if (!affected(at)) return prices
            val priceAt = afterState.pricesAt(at, before.config)
            return if (old.energy.kind == "fuel") {
                prices.copy(fuel = priceAt.fuel)
            } else {
                prices.copy(electricity = priceAt.electricity)
            }
        }

        // Смены на старой формуле пересчитываются целиком.
        val localFormula = before.formulaVersion == "azimuth-local-v1"
        // Unaffected trips keep their stored prices, but on the old formula every trip gets
        // freshly computed prices.
        val rebuiltTrips = before.trips.map { trip ->
            val tripPrices = ShiftProjection.energyPrices(state, before, IncomingOrder.fromTrip(trip))
            if (affected(trip.receivedAt) || localFormula) {
                trip.copy(energyPrices = corrected(tripPrices, trip.receivedAt))
            } else {
                trip
            }
        }

        val closingPrices = if (localFormula) {
            EnergyPrices(
                BigDecimal.valueOf(before.config.fuelPrice),
                BigDecimal.valueOf(before.config.electricityPrice),
            )
        } else {
            before.closingEnergyPrices ?: EnergyPrices(
                BigDecimal.valueOf(before.closingFuelPrice ?: before.config.fuelPrice),
                BigDecimal.valueOf(before.closingElectricityPrice ?: before.config.electricityPrice),
            )
        }
        // An open shift is judged at the evaluation time instead of an end time.
        val closingAt = before.endedAt ?: now
        val maintenance = if (localFormula && before.endedAt != null) {
            before.finances(now).maintenance
        } else {
            before.maintenanceCostSnapshot
        }
        // On the new formula with an unaffected closing moment, the stored closing prices are kept
        // as they are, even when null.
        val rebuiltClosingPrices = if (!affected(closingAt) && !localFormula) {
            before.closingEnergyPrices
        } else {
            corrected(closingPrices, closingAt)
        }
        val correctedBefore = after.copy(
            trips = rebuiltTrips,
            formulaVersion = "azimuth-local-v2",
            closingEnergyPrices = rebuiltClosingPrices,
            maintenanceCostSnapshot = maintenance,
        )
        val shiftById = state.shifts.associateBy { it.id }
        val knownOrders = state.shifts.flatMap { ShiftProjection.orders(state, it) }
        val orderById = knownOrders.associateBy { it.id }
        // Orders of the corrected shift take the rebuilt trip prices when a trip has the order id.
        // Otherwise they get prices corrected at the order's received time, then its start time,
        // then the shift start. Orders of other shifts are pinned to their current prices only
        // when afterState would compute different ones, so the edit does not move them.
        val consequences = state.orders.map { fact ->
            val originalShift = shiftById[fact.shiftId] ?: return@map fact
            val order = orderById[fact.incoming.id] ?: return@map fact
            val prices = ShiftProjection.energyPrices(state, originalShift, order)
            if (originalShift.id == shiftId) {
                val improvedTrip = correctedBefore.trips.firstOrNull { it.id == order.id }
                val tripPrices = improvedTrip?.energyPrices
                    ?: corrected(
                        prices,
                        order.receivedAt
                            ?: order.calculationFacts()?.startedAt
                            ?: originalShift.startedAt,
                    )
                fact.copy(energyPrices = tripPrices)
            } else if (prices != ShiftProjection.energyPrices(afterState, originalShift, order)) {
                fact.copy(energyPrices = prices)
            } else {
                fact
            }
        }
        return EnergyCorrection(
            source = state.copy(drafts = emptyMap()),
            before = before,
            after = correctedBefore,
            expense = edited,
            evaluatedAt = now,
            expenseId = expenseId,
            ordersAfter = consequences,
        )
    }

    fun apply(state: ProductSnapshot, correction: EnergyCorrection): ProductSnapshot {
        require(state.copy(drafts = emptyMap()) == correction.source) {
            "Данные изменились. Откройте предпросмотр заново"
        }
        require(evaluate(state, correction.before.id, correction.expenseId, correction.expense, correction.evaluatedAt) == correction) {
            "Предпросмотр изменился. Откройте его заново"
        }
        return correction.result.copy(drafts = state.drafts)
    }
}
