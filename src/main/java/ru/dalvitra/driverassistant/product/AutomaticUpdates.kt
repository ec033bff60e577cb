/*
 * Reconciles a product snapshot with its pending incoming orders at time now. Each pending order
 * that is not manually assigned and has a trip is priced and tentatively placed in its target
 * shift. Orders that still fit are accepted there, and the rest are pulled out and flagged for
 * manual assignment. Attribution is then rebound so that outside orders needing review can move
 * their bonus to a destination shift.
 */
package ru.dalvitra.driverassistant.product

object AutomaticUpdates {
    fun reconcile(input: ProductSnapshot, now: Long): ProductSnapshot {
        // Without a config nothing is bound or changed, and the input comes back as is.
        if (input.config == null) return input
        val bound = OrderAttribution.bind(LastOrder.bind(input, now), now, false)
        val visible = bound.orders.filter {
            // Orders already set by hand, or without a trip, keep their current place.
            it.pending && !it.manualAssignment && it.incoming.tripOrNull() != null
        }
        val targetShift = visible.associate { entry ->
            entry.incoming.id to ShiftUpdates.target(bound, entry, now)
        }
        val updatedTrips = visible.associate { entry ->
            val trip = requireNotNull(entry.incoming.tripOrNull())
            val winner = bound.shifts.firstOrNull { shift ->
                shift.id == (entry.shiftId ?: targetShift[trip.id])
            }
            val priced = if (winner != null) OrderImport.priced(bound, winner, trip) else trip
            trip.id to priced
        }
        val visibleShifts = bound.shifts.map { shift ->
            val unmanaged = shift.trips.filter { it.id !in updatedTrips }
            val assigned = updatedTrips.values.filter { targetShift[it.id] == shift.id }
            shift.copy(
                trips = (unmanaged + assigned).sortedWith(compareBy<Trip> { it.receivedAt }.thenBy { it.id })
            )
        }
        // Trips whose target shift is unambiguous and still accepts them
        val fitted = updatedTrips.keys.filterTo(mutableSetOf()) { id ->
            val shift = visibleShifts.singleOrNull { it.id == targetShift[id] }
            shift != null && OrderAttribution.fits(
                bound.copy(shifts = visibleShifts),
                shift,
                IncomingOrder.fromTrip(updatedTrips.getValue(id)),
                now,
            )
        }
        val shifts = visibleShifts.map { shift ->
            val visibleShift = bound.shifts.single { it.id == shift.id }
            // Untouched trips stay, and updated trips stay only when fitted.
            val trips = shift.trips.filter { it.id !in updatedTrips || it.id in fitted }
            shift.copy(trips = trips)
        }
        val orders = bound.orders.map { entry ->
            val tripId = entry.incoming.id
            when {
                tripId in fitted -> entry.copy(accepted = entry.incoming, shiftId = targetShift[tripId])
                // An order that had a shift or a target but did not fit loses both and is marked
                // manual, which keeps it out of visible on later calls. Its priced energy prices
                // are kept.
                tripId in updatedTrips && (entry.shiftId != null || targetShift[tripId] != null) -> entry.copy(
                    accepted = null,
                    shiftId = null,
                    energyPrices = updatedTrips[tripId]?.energyPrices ?: entry.energyPrices,
                    manualAssignment = true,
                )
                else -> entry
            }
        }
        val candidate = bound.copy(shifts = shifts, orders = orders)
        val openedOutside = OrderAttribution.bind(candidate, now)
        val newOutside = openedOutside.outside.filter {
            it.incoming.source != "manual" && ShiftBonuses.needsReview(openedOutside, it)
        }
        val correctedVisible = newOutside.fold(openedOutside) { snapshot, entry ->
            val incoming = entry.incoming
            // An entry with an issue is left unchanged. Otherwise its bonus is removed from every
            // shift and added only to the destination shift, if there is one.
            if (ShiftBonuses.issue(snapshot, incoming) != null) snapshot else {
                val target = ShiftBonuses.destination(snapshot, incoming)
                snapshot.copy(
                    shifts = snapshot.shifts.map { shift ->
                        val remaining = shift.bonuses.filterNot { it.id == incoming.id }
                        shift.copy(bonuses = remaining + if (shift.id == target) listOf(incoming) else emptyList())
                    },
                    // It is accepted along with its shift; with none, the copy accepted before
                    // stays until the outside screen applies the new one.
                    outside = snapshot.outside.map {
                        if (it.incoming.id == incoming.id) it.copy(incoming = incoming, accepted = if (target != null) incoming else it.accepted, acceptedShiftId = target) else it
                    },
                )
            }
        }
        // When nothing changed, bound itself is returned and the maintenance fund is not
        // recalculated.
        val result = if (correctedVisible == bound) bound else correctedVisible.copy(
            shifts = MaintenanceFund.calculate(correctedVisible).shifts,
        )
        return result
    }
}
