/*
 * Applies a shift correction to a snapshot: result replaces the shift matching after.id and takes
 * ordersAfter, which defaults to the source orders. changedTrips projects the old and new states
 * at the same evaluatedAt and compares them trip by trip.
 */
package ru.dalvitra.driverassistant.product

data class EnergyCorrection(
    val source: ProductSnapshot,
    val before: Shift,
    val after: Shift,
    val expense: Expense?,
    val evaluatedAt: Long,
    val expenseId: String,
    val ordersAfter: List<OrderEntry> = source.orders,
) {
    val result: ProductSnapshot
        get() = source.copy(
            shifts = source.shifts.map { if (it.id == after.id) after else it },
            orders = ordersAfter,
        )

    // Number of trips whose costs differ (or that are new) after the correction.
    val changedTrips: Int
        get() {
            val oldTrips = ShiftProjection.calculate(source, before, evaluatedAt).finance.trips.associateBy { it.tripId }
            val newTrips = ShiftProjection.calculate(result, after, evaluatedAt).finance.trips
            // compareTo ignores BigDecimal scale, so 5.0 and 5.00 count as unchanged; trips
            // present only before the correction are not counted.
            return newTrips.count { trip -> oldTrips[trip.tripId]?.costs?.compareTo(trip.costs) != 0 }
        }
}
