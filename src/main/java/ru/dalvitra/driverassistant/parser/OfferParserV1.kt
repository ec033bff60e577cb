/*
 * Scans a normalized UI tree's node texts and content descriptions for an offer card and turns
 * regex matches into a ParsedOffer. Both an accept and a skip action must appear. A delivery or
 * pickup marker then fixes the kind; if either step fails, a NotOffer result with a reason is
 * returned. Each field comes from the first candidate whose match passes its range check, and it
 * carries that node's path as Confirmed. The single distance·time measurement fills the pickup
 * fields for Taxi and the route fields for Delivery, while addresses come from RoutePointParser.
 */
package ru.dalvitra.driverassistant.parser

import ru.dalvitra.driverassistant.capture.NormalizedUiNode
import ru.dalvitra.driverassistant.capture.NormalizedUiTree

class OfferParserV1 {
    fun parse(tree: NormalizedUiTree): OfferParseResult {
        // Each node yields up to two candidates, its text before its content description, so tree
        // order decides which candidate wins in every first-match search below.
        val all = tree.nodes.flatMap { node ->
            listOfNotNull(
                node.text?.let { SearchableText(node, it, isContentDescription = false) },
                node.contentDescription?.let { SearchableText(node, it, isContentDescription = true) },
            )
        }
        val hasAccept = all.any { it.matchesAction(ACCEPT_ACTION) }
        val hasSkip = all.any { it.matchesAction(SKIP_ACTION) }
        // Parsing stops here when either action is absent, before any field is read.
        if (!hasAccept || !hasSkip) return OfferParseResult.NotOffer(NotOfferReason.ActionsMissing)

        val deliveryMarker = all.firstOrNull { DELIVERY.containsMatchIn(it.text) }
        val pickupMarker = all.firstOrNull { PICKUP.containsMatchIn(it.text) }
        val offerKindText = deliveryMarker ?: pickupMarker ?: return OfferParseResult.NotOffer(NotOfferReason.InsufficientEvidence)
        // When both markers occur anywhere in the tree, Delivery wins and the kind's source path
        // is the delivery marker's node.
        val offerKind = offerKindText.sourced(if (deliveryMarker != null) OfferKind.Delivery else OfferKind.Taxi)

        val measurement = all.firstParsed(MEASUREMENT) { match ->
            val distance = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return@firstParsed null
            // Metres are converted to kilometres, so "850 м · 4 мин" becomes 0.85 km and 4
            // minutes, while a "км" value is kept as is.
            val normalizedDistance = if (match.groupValues[2].equals("м", ignoreCase = true)) distance / 1_000.0 else distance
            val minutes = match.groupValues[3].toIntOrNull() ?: return@firstParsed null
            // Returning null here does not end the search: firstParsed moves on to the next
            // candidate.
            if (normalizedDistance !in 0.01..10_000.0 || minutes !in 1..10_080) null else DistanceTime(normalizedDistance, minutes)
        }
        val tariff = all.firstField(TARIFF) { it.value }
        val rating = all.firstField(RATING) { match ->
            match.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.0..5.0 }
        }
        val multiplier = all.firstField(MULTIPLIER) { match ->
            match.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.1..10.0 }
        }
        val skipPriorityDelta = all.firstField(SKIP_PRIORITY_DELTA) { match ->
            match.groupValues[1].replace(" ", "").replace('−', '-').toIntOrNull()?.takeIf { it in -100..-1 }
        }
        val routePoints = RoutePointParser().parse(tree)
        val totalPrice = all.firstField(TOTAL_PRICE) { match ->
            match.groupValues[1].filter(Char::isDigit).toIntOrNull()?.validRubles()
        }
        val highDemandBonus = all.firstField(HIGH_DEMAND_BONUS) { match ->
            match.groupValues[1].filter(Char::isDigit).toIntOrNull()?.validRubles()
        }
        // A single measurement is routed by kind, so for each kind one pair of fields stays null.
        val pickupDistance = measurement?.takeIf { offerKind.value == OfferKind.Taxi }?.map { it.distanceKm }
        val pickupDuration = measurement?.takeIf { offerKind.value == OfferKind.Taxi }?.map { it.durationMinutes }
        val routeDistance = measurement?.takeIf { offerKind.value == OfferKind.Delivery }?.map { it.distanceKm }
        val routeDuration = measurement?.takeIf { offerKind.value == OfferKind.Delivery }?.map { it.durationMinutes }
        // Rating is required for completeness only when the offer is Taxi.
        val completeness = if (tariff != null && measurement != null && (offerKind.value == OfferKind.Delivery || rating != null)) {
            OfferCompleteness.Complete
        } else {
            OfferCompleteness.Partial
        }
        return OfferParseResult.Offer(
            ParsedOffer(
                parserVersion = VERSION,
                kind = offerKind,
                tariff = tariff,
                pickupDistanceKm = pickupDistance,
                pickupDurationMinutes = pickupDuration,
                routeDistanceKm = routeDistance,
                routeDurationMinutes = routeDuration,
                passengerRating = rating,
                demandMultiplier = multiplier,
                skipPriorityDelta = skipPriorityDelta,
                pickupAddress = routePoints?.pickupAddress,
                destinationAddress = routePoints?.destinationAddress,
                displayedTotalPriceRubles = totalPrice,
                highDemandBonusRubles = highDemandBonus,
                completeness = completeness,
            ),
        )
    }

    private fun Int.validRubles(): Int? = takeIf { it in 1..1_000_000 }

    private fun <T> SearchableText.sourced(value: T) = SourcedField(value, node.path, FieldConfidence.Confirmed)

    private inline fun <T : Any> List<SearchableText>.firstField(pattern: Regex, crossinline transform: (MatchResult) -> T?): SourcedField<T>? {
        return firstParsed(pattern, transform)
    }

    /**
     * Only the first regex match within each text is tried, so a later valid match in the same
     * text is never reached if the first one fails the transform.
     */
    private inline fun <T : Any> List<SearchableText>.firstParsed(pattern: Regex, crossinline transform: (MatchResult) -> T?): SourcedField<T>? {
        for (candidate in this) {
            val match = pattern.find(candidate.text) ?: continue
            val value = transform(match) ?: continue
            return candidate.sourced(value)
        }
        return null
    }

    /**
     * The source path and confidence are kept, so derived fields still point at the node where the
     * measurement was found.
     */
    private fun <A, B> SourcedField<A>.map(transform: (A) -> B): SourcedField<B> =
        SourcedField(transform(value), sourcePath, confidence)

    private data class SearchableText(
        val node: NormalizedUiNode,
        val text: String,
        val isContentDescription: Boolean,
    ) {
        fun matchesAction(pattern: Regex): Boolean =
            // A content description may contain the action within a longer phrase,
            // while visible text must consist of the action label alone.
            if (isContentDescription) pattern.containsMatchIn(text) else pattern.matches(text.trim())
    }

    private data class DistanceTime(
        val distanceKm: Double,
        val durationMinutes: Int,
    )

    companion object {
        const val VERSION = "0.4.0"
        private val ACCEPT_ACTION = Regex("(?:принять|взять заказ)", RegexOption.IGNORE_CASE)
        private val SKIP_ACTION = Regex("(?:пропустить|отказаться)", RegexOption.IGNORE_CASE)
        private val DELIVERY = Regex("(?:доставка|получения?|вручения?)", RegexOption.IGNORE_CASE)
        private val PICKUP = Regex("(?:ближняя\\s+подача|подача)", RegexOption.IGNORE_CASE)
        private val TARIFF = Regex("(?:эконом|комфорт\\+?|business|бизнес|премьер|детский|минивэн|грузовой)", RegexOption.IGNORE_CASE)
        /**
         * The lookarounds stop a match from starting or ending inside a longer number. Distance
         * allows up to five digits and two decimals, and minutes allow up to five digits.
         */
        private val MEASUREMENT = Regex("(?<![\\d.,+\\-])(\\d{1,5}(?:[.,]\\d{1,2})?)\\s*(км|м)\\s*[·•]\\s*(\\d{1,5})\\s*мин(?![\\d.,])", RegexOption.IGNORE_CASE)
        private val RATING = Regex("(?:пассажир[^\\d]{0,20}|рейтинг\\s*)([1-5](?:[.,]\\d{1,2})?)(?![\\d.,])", RegexOption.IGNORE_CASE)
        /**
         * Any of the three marker characters may come before the factor, and the value must then
         * fall within 0.1..10.0.
         */
        private val MULTIPLIER = Regex("[×xх]\\s*(\\d+(?:[.,]\\d+)?)", RegexOption.IGNORE_CASE)
        private val SKIP_PRIORITY_DELTA = Regex("приоритет\\s*([\\-−]\\s*\\d+)", RegexOption.IGNORE_CASE)
        /**
         * Up to 20 non-digit characters may separate the label from the amount, and a currency
         * marker must follow.
         */
        private val TOTAL_PRICE = Regex("(?:стоимость заказа|за заказ|итого)[^\\d]{0,20}(\\d(?:[\\d ]*\\d)?)\\s*(?:₽|руб)", RegexOption.IGNORE_CASE)
        private val HIGH_DEMAND_BONUS = Regex("высокий спрос[^\\d]{0,20}\\+?(\\d(?:[\\d ]*\\d)?)\\s*(?:₽|руб)", RegexOption.IGNORE_CASE)
    }
}
