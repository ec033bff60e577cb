/*
 * Holds one trip's amounts and distance, and rejects inconsistent values at construction so later
 * code can rely on their ranges.
 */
package ru.dalvitra.driverassistant.product

data class Trip(
    val id: String,
    val receivedAt: Long,
    val completedAt: Long,
    val gross: Long,
    val aggregator: Long,
    val park: Long,
    val tax: Long,
    val meters: Long,
    val unpaidTax: Long = 0,
    val fuelPrice: Long? = null,
    val electricityPrice: Long? = null,
    val energyPrices: EnergyPrices? = null,
    val status: String = "completed",
    val route: List<String> = emptyList(),
) {
    init {
        require(route.size <= 20 && route.all { it.isNotBlank() && it.length <= 500 })
        require(completedAt >= receivedAt && receivedAt >= 0)
        require(status in listOf("completed", "cancelled"))
        // Null prices are dropped first, so only prices that are supplied must fall within the
        // range.
        require(listOfNotNull(gross, aggregator, park, tax, unpaidTax, fuelPrice, electricityPrice).all {
            it in 0L..100_000_000L
        })
        require(aggregator + park + tax <= gross)
        require(meters in 0L..1_000_000L)
    }

    val cancelled: Boolean get() = status == "cancelled"
    /**
     * Never negative, because init requires aggregator + park + tax <= gross; e.g. 1000 - 200 -
     * 100 - 50 = 650.
     */
    fun onHand(): Long = gross - aggregator - park - tax
}
