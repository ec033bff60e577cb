/*
 * Holds one order as received from a source, with optional times, money amounts and distance, and
 * rejects malformed values when it is built, because require throws IllegalArgumentException.
 * tripOrNull turns a finished or cancelled order into a Trip when every needed value is present.
 * fromTrip goes the other way, so the two conversions connect IncomingOrder and Trip.
 */
package ru.dalvitra.driverassistant.product

data class IncomingOrder(
    val id: String,
    val revision: Long,
    val source: String,
    val receivedAt: Long?,
    val completedAt: Long?,
    val gross: Long?,
    val aggregator: Long?,
    val park: Long?,
    val tax: Long?,
    val meters: Long?,
    val status: String = "completed",
    val unpaidTax: Long? = 0L,
    val route: List<String> = emptyList(),
    val details: OrderDetails? = null,
    val calculation: OrderCalculation? = null,
) {
    init {
        // The route may have at most 20 stops, and each stop must be non-blank and at most 500
        // characters long.
        require(route.size <= 20 && route.all { it.isNotBlank() && it.length <= 500 })
        require(id.isNotBlank() && id.length <= 200 && source.isNotBlank() && source.length <= 80)
        require(revision >= 0 && status in listOf("completed", "cancelled", "in_progress"))
        // Null times and amounts are skipped, and every value that is present must be
        // non-negative.
        listOfNotNull(receivedAt, completedAt, gross, aggregator, park, tax, meters, unpaidTax)
            .forEach { require(it >= 0) }
        receivedAt?.let { start -> completedAt?.let { end -> require(end >= start) } }
        // If calculation has a startedAt, it may not come after completedAt.
        calculation?.startedAt?.let { start -> completedAt?.let { end -> require(start <= end) } }
    }

    fun tripOrNull(): Trip? {
        // An order that is still in progress never becomes a Trip.
        if (status == "in_progress") return null
        // A missing field, a null withheldTax() or dueTax(), or an IllegalArgumentException thrown
        // by Trip itself gives null instead of an exception.
        return try {
            Trip(
                id,
                requireNotNull(receivedAt),
                requireNotNull(completedAt),
                requireNotNull(gross),
                requireNotNull(aggregator),
                requireNotNull(park),
                requireNotNull(withheldTax()),
                requireNotNull(meters),
                requireNotNull(dueTax()),
                status = status,
                route = route,
            )
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * When two orders have equal financialValue() results, they differ at most in revision, route
     * and details.
     */
    internal fun financialValue() = copy(revision = 0, route = emptyList(), details = null)

    companion object {
        // details and calculation stay null, source defaults to legacy, and revision defaults to
        // 0.
        fun fromTrip(t: Trip, source: String = "legacy", revision: Long = 0) = IncomingOrder(
            id = t.id,
            revision = revision,
            source = source,
            receivedAt = t.receivedAt,
            completedAt = t.completedAt,
            gross = t.gross,
            aggregator = t.aggregator,
            park = t.park,
            tax = t.tax,
            meters = t.meters,
            status = t.status,
            unpaidTax = t.unpaidTax,
            route = t.route
        )
    }
}
