package ru.dalvitra.driverassistant.parser

/**
 * Structured result of a successful parse.
 *
 * Optional fields may be absent.
 */
data class ParsedOffer(
    val parserVersion: String,
    val kind: SourcedField<OfferKind>,
    val tariff: SourcedField<String>?,
    val pickupDistanceKm: SourcedField<Double>?,
    val pickupDurationMinutes: SourcedField<Int>?,
    val routeDistanceKm: SourcedField<Double>?,
    val routeDurationMinutes: SourcedField<Int>?,
    val passengerRating: SourcedField<Double>?,
    val demandMultiplier: SourcedField<Double>?,
    val skipPriorityDelta: SourcedField<Int>?,
    val pickupAddress: SourcedField<String>?,
    val destinationAddress: SourcedField<String>?,
    /**
     * Total ride fare as displayed on the offer card, in whole rubles.
     */
    val displayedTotalPriceRubles: SourcedField<Int>?,
    /**
     * Parsed value of an explicit high-demand premium, in whole rubles.
     */
    val highDemandBonusRubles: SourcedField<Int>?,
    val completeness: OfferCompleteness
)
