/*
 * Maps each realtime feedback event to the fixed Russian text shown in the overlay.
 */
package ru.dalvitra.driverassistant.overlay

import ru.dalvitra.driverassistant.parser.RealtimeFeedback

object RealtimeFeedbackText {
    fun format(feedback: RealtimeFeedback): String = when (feedback) {
        RealtimeFeedback.RideStarted -> "Поездка началась"
        RealtimeFeedback.CompletionCandidate -> "Возможно, поездка завершена"
        RealtimeFeedback.WentOnline -> "Вы на линии"
        RealtimeFeedback.WentOffline -> "Вы не на линии"
        is RealtimeFeedback.OfferDetected -> listOfNotNull(
            "Новое предложение" + feedback.tariff?.let { " · $it" }.orEmpty(),
            feedback.displayedPriceRubles?.let { "Цена в предложении · $it ₽" },
        ).joinToString(separator = "\n")
    }
}
