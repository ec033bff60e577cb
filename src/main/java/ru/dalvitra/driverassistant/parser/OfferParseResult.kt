/*
 * Sealed result: Offer wraps a ParsedOffer, NotOffer holds a NotOfferReason, so when-branches can
 * be exhaustive.
 */
package ru.dalvitra.driverassistant.parser

sealed interface OfferParseResult {
    data class Offer(val value: ParsedOffer) : OfferParseResult
    data class NotOffer(val reason: NotOfferReason) : OfferParseResult
}
