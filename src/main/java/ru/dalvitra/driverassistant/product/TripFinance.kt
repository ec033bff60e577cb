/*
 * Groups one trip's expenses and cash on hand, and derives total costs and what remains after
 * them.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class TripFinance(
    val tripId: String, val fuel: BigDecimal, val maintenance: BigDecimal, val rent: BigDecimal,
    val insurance: BigDecimal, val other: BigDecimal, val unpaidTax: BigDecimal, val onHand: BigDecimal,
    val completeTimeAllocation: Boolean,
) {
    val costs get() = fuel + maintenance + rent + insurance + other + unpaidTax
    /**
     * Recomputed on each access and negative when costs exceed onHand, e.g. 500 minus 700 gives
     * -200.
     */
    val clean get() = onHand - costs
}
