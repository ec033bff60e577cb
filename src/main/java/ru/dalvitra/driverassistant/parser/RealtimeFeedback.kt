/*
 * Models real-time events as a sealed set of cases; only a detected offer carries data.
 */
package ru.dalvitra.driverassistant.parser

sealed interface RealtimeFeedback {
    data object WentOnline : RealtimeFeedback
    data object WentOffline : RealtimeFeedback

    /**
     * Tariff and price are nullable, so an offer can be reported without them.
     */
    data class OfferDetected(
        val tariff: String?,
        val displayedPriceRubles: Int?,
    ) : RealtimeFeedback

    data object RideStarted : RealtimeFeedback
    data object CompletionCandidate : RealtimeFeedback
}
