/*
 * Holds an optional tariff and displayed price, rejecting out-of-range values when constructed.
 */
package ru.dalvitra.driverassistant.parser

public data class OfferFeedbackDetails(
    val tariff: String?,
    val displayedPriceRubles: Int?,
) {
    init {
        // A null value skips its check; a tariff needs 1 to 40 characters and a price 1 to
        // 1,000,000.
        require(tariff == null || tariff.length in 1..<41) { "invalid tariff" }
        require(displayedPriceRubles == null || displayedPriceRubles in 1..<1_000_001) {
            "invalid displayed price"
        }
    }
}
