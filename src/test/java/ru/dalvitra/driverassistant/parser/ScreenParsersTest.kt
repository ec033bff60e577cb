/*
 * Feeds hand-built screen trees to the offer, money, driver-signal and route-point parsers and to
 * the realtime feedback engine, and checks what each one extracts. The tree helper turns plain
 * strings into a flat list of nodes. The offer card is shared by the offer parser, the signal
 * parser and the feedback engine, so one tree serves all three. The last test covers an empty tree
 * for every parser.
 */
package ru.dalvitra.driverassistant.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dalvitra.driverassistant.capture.NormalizedUiNode
import ru.dalvitra.driverassistant.capture.NormalizedUiTree
import ru.dalvitra.driverassistant.overlay.RealtimeFeedbackText

class ScreenParsersTest {
    /**
     * Each string becomes a node with id "0.<index>", so the fifth string of a tree gets "0.4";
     * the tests check these ids as the source of parsed fields.
     */
    private fun tree(vararg texts: String) =
        NormalizedUiTree(texts.mapIndexed { index, text -> NormalizedUiNode("0.$index", text, null) })

    /**
     * One taxi offer card: pickup distance and time, rating, labelled addresses, a price and the
     * two action buttons.
     */
    private val offerCard = tree(
        "Подача", "Эконом", "1,2 км · 4 мин", "Пассажир 4,85",
        "Откуда Тверская улица, 7", "Куда Ленинградский проспект, 39",
        "Стоимость заказа 540 ₽", "Принять", "Пропустить",
    )

    @Test
    fun parsesAnOfferCard() {
        // A cast failure here means the card was not recognised as an offer.
        val offer = (OfferParserV1().parse(offerCard) as OfferParseResult.Offer).value
        assertEquals(OfferKind.Taxi, offer.kind.value)
        assertEquals("Эконом", offer.tariff?.value)
        assertEquals(1.2, offer.pickupDistanceKm!!.value, 1e-9)
        assertEquals(4, offer.pickupDurationMinutes?.value)
        assertEquals(4.85, offer.passengerRating!!.value, 1e-9)
        // The "Откуда" label is stripped from the address, and the field keeps node 0.4, the fifth
        // text, as its source.
        assertEquals(SourcedField("Тверская улица, 7", "0.4", FieldConfidence.Confirmed), offer.pickupAddress)
        assertEquals("Ленинградский проспект, 39", offer.destinationAddress?.value)
        assertEquals(540, offer.displayedTotalPriceRubles?.value)
        assertEquals(OfferCompleteness.Complete, offer.completeness)
    }

    @Test
    fun parsesMoneyScreens() {
        // "1 234,50 ₽" has a space between thousands and a comma before kopecks, so it reads as
        // 1234.50 rubles = 123_450 kopecks.
        val day = FinancialParserV1().parse(tree("Сегодня · 2 заказа 1 234,50 ₽", "12:05 Заказ Эконом 450,00 ₽")) as MoneyParseResult.Day
        assertEquals("Сегодня", day.dateLabel)
        assertEquals(2, day.declaredOrderCount)
        assertEquals(123_450, day.totalIncomeKopecks)
        // The row "12:05 Заказ Эконом 450,00 ₽" yields the time 12:05, 450.00 rubles = 45_000
        // kopecks, and its node 0.1.
        assertEquals(listOf(MoneyOrderRow("12:05", 45_000, "0.1")), day.rows)

        val details = FinancialParserV1().parse(
            tree("Детали заказа", "Начисления по заказу 612,40 ₽", "12 км", "Длительность поездки 1:25", "Оплата Наличные"),
        ) as MoneyParseResult.Details
        assertEquals(61_240, details.driverIncomeKopecks)
        assertEquals(12, details.distanceKm)
        // "1:25" is read as hours and minutes: 85 minutes × 60 = 5_100 seconds.
        assertEquals(85 * 60, details.durationSeconds)
        assertEquals(MoneyPaymentMethod.Cash, details.paymentMethod)
        assertTrue(details.isCoreComplete)
    }

    @Test
    fun readsTheDriverStateScreen() {
        // The second node has no text, only its third field, and still yields
        // PaidWaitingIndicator; signals come in node order.
        val snapshot = DriverScreenSignalParser().parse(
            NormalizedUiTree(listOf(NormalizedUiNode("0.0", "Начать поездку", null), NormalizedUiNode("0.1", null, "Связь; Платное ожидание"))),
        )
        assertEquals(
            listOf(
                ObservedScreenSignal(ScreenSignalType.StartTripAction, setOf("0.0")),
                ObservedScreenSignal(ScreenSignalType.PaidWaitingIndicator, setOf("0.1")),
            ),
            snapshot.signals,
        )
    }

    @Test
    fun givesRealtimeFeedbackForAnOffer() {
        val engine = RealtimeFeedbackEngine()
        val offer = (OfferParserV1().parse(offerCard) as OfferParseResult.Offer).value
        val details = OfferFeedbackDetails(offer.tariff?.value, offer.displayedTotalPriceRubles?.value)
        // The details carry the tariff "Эконом" and the price 540, and these reappear in
        // OfferDetected.
        val feedback = engine.observe("s", 1_000L, DriverScreenSignalParser().parse(offerCard), details)
        assertEquals(listOf(RealtimeFeedback.OfferDetected("Эконом", 540)), feedback)
        assertEquals("Новое предложение · Эконом\nЦена в предложении · 540 ₽", RealtimeFeedbackText.format(feedback.single()))
        // The same card still on screen is not announced again; the ride start is.
        assertEquals(emptyList<RealtimeFeedback>(), engine.observe("s", 2_000L, DriverScreenSignalParser().parse(offerCard), details))
        // A tree holding only "Завершить", with no offer details, reports RideStarted.
        assertEquals(listOf(RealtimeFeedback.RideStarted), engine.observe("s", 3_000L, DriverScreenSignalParser().parse(tree("Завершить")), null))
    }

    @Test
    fun anEmptyTreeIsNoScreen() {
        val empty = NormalizedUiTree(emptyList())
        // With no nodes the offer parser rejects the tree for missing actions, and the route-point
        // parser returns null rather than a result.
        assertEquals(OfferParseResult.NotOffer(NotOfferReason.ActionsMissing), OfferParserV1().parse(empty))
        assertEquals(MoneyParseResult.NotMoneyScreen, FinancialParserV1().parse(empty))
        assertEquals(emptyList<ObservedScreenSignal>(), DriverScreenSignalParser().parse(empty).signals)
        assertNull(RoutePointParser().parse(empty))
    }
}
