/*
 * Renders a full-screen, scrollable detail card for one incoming order, with its date and status,
 * net income, route, timings, deductions, configured expenses, distances and a map. The main
 * composable first checks whether the order's details have expired and, if so, drops both the
 * details and the route. It then passes the result to OrderCardCalculator, whose figures feed
 * every section. The private helpers below give the cards, titles and rows a shared layout, and
 * they turn missing values into "—", which the row helpers then draw in the muted colour.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.compose.BackHandler
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * These card colours are shared by the helpers below: positive for income, negative for
 * deductions, expense for cost rows, divider for separators.
 */
private val CardPositive = Color(0xFF30D158)
private val CardNegative = Color(0xFFFF453A)
private val CardExpense = Color(0xFFFFD700)
private val CardDivider = Color(0xFF29282F)

@Composable
fun IncomingOrderDetails(
    order: IncomingOrder,
    zone: String,
    state: ProductSnapshot = ProductSnapshot(null, emptyList()),
    shiftId: String? = null,
    modifier: Modifier = Modifier,
    safePadding: Boolean = true,
    back: () -> Unit,
) {
    // System back runs the same callback as the header's back control, so both ways of leaving the
    // screen behave the same.
    BackHandler(onBack = back)

    // The time is read once, so the expiry check and the calculator use the same instant; each
    // recomposition reads it again, so details can expire while the screen is open.
    val now = System.currentTimeMillis()
    // Expired details are dropped together with the route so nothing stale is shown.
    val sourceRoute = order.takeUnless { line ->
        line.details?.expired(now) == true
    } ?: order.copy(route = emptyList(), details = null)
    // The calculator receives the possibly stripped order, so an expired order is calculated
    // without its route or details.
    val financial = OrderCardCalculator.calculate(state, sourceRoute, now, shiftId)
    // The calculator's copy of the order is used for the figures, but route and details are put
    // back from sourceRoute, so the card always shows what the expiry check kept.
    val displayOrder = financial.order.copy(route = sourceRoute.route, details = sourceRoute.details)
    val details = displayOrder.details
    Surface(modifier.fillMaxSize(), color = background) {
        Column(if (safePadding) Modifier.safeDrawingPadding() else Modifier) {
            IncomingHeader("Детали поездки", back)

            // weight(1f) gives the scrolling area all the height left below the header, so the
            // header stays fixed while the cards scroll.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp)
                    .testTag("incoming-details"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A trip start time from the details is preferred; the order's receipt time is
                // used only when there are no details or no start time.
                val date = incomingDate(details?.startedAt ?: displayOrder.receivedAt, zone, "d MMMM")
                // Only "in_progress" and "cancelled" get their own label; every other status,
                // including an unknown one, is shown as completed.
                Text(
                    "$date · ${
                        when (displayOrder.status) {
                            "in_progress" -> "Выполняется"
                            "cancelled" -> "Отменён"
                            else -> "Выполнен"
                        }
                    }",
                    color = muted,
                    fontSize = 14.sp,
                )
                OrderPlate(hero = true) {
                    Text(
                        "Чистый доход",
                        color = muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                        // BoxWithConstraints exposes maxWidth, so the headline amount can be sized
                        // to fit one line on narrow screens.
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            val style = MaterialTheme.typography.displayLarge.copy(
                                fontSize = 60.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = (-1).sp,
                            )
                            val value = money(financial.clean)
                            // The 60sp style is only the starting point; fittedFontSize picks the
                            // size from the text, the style and the available width, and the line
                            // height stays at 1.22 times that size.
                            val font = fittedFontSize(value, style, maxWidth).sp
                            Text(
                                value,
                                color = when {
                                    // Colour follows the net value: null is muted, below zero is
                                    // negative, and zero or above is positive.
                                    financial.clean == null -> muted
                                    financial.clean.signum() < 0 -> CardNegative
                                    else -> CardPositive
                                },
                                maxLines = 1,
                                style = style.copy(fontSize = font, lineHeight = font * 1.22f),
                            )
                        }
                        // The caption tells the driver whether the calculator marked the net
                        // figure as preliminary or final.
                        Text(
                            if (financial.preliminary) "Предварительно" else "Итог",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                    HorizontalDivider(color = CardDivider)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Gross is converted to BigDecimal, so it goes through the same money
                        // formatting and null placeholder as the calculated figures.
                        OrderSummary("Стоимость", money(displayOrder.gross?.toBigDecimal()), Modifier.weight(1f))
                        OrderSummary("На руки", money(financial.onHand), Modifier.weight(1f), CardPositive)
                        OrderSummary("Заказ", duration(financial.orderMillis), Modifier.weight(1f))
                    }
                }

                OrderPlate {
                    OrderTitle("Маршрут")
                    Spacer(Modifier.height(8.dp))
                    // Point A is the first address from the details route, or else the first entry
                    // of the order's own route.
                    OrderAddress("A", details?.route?.firstOrNull()?.address ?: displayOrder.route.firstOrNull())
                    Spacer(Modifier.height(12.dp))
                    // Point B is shown only when a route has more than one point, so a one-point
                    // route shows A and then "—" rather than the same address twice.
                    OrderAddress(
                        "B",
                        details?.route?.takeIf { it.size > 1 }?.last()?.address
                            ?: displayOrder.route.takeIf { it.size > 1 }?.last(),
                    )
                    Spacer(Modifier.height(16.dp))
                    OrderTitle("Время")
                    Spacer(Modifier.height(8.dp))
                    OrderRow("Получен", incomingDate(details?.startedAt ?: displayOrder.receivedAt, zone, "HH:mm"))
                    OrderRow("Завершён", incomingDate(displayOrder.completedAt, zone, "HH:mm"))
                    OrderRow("Поиск перед заказом", duration(financial.searchMillis))
                    OrderRow("Заказ", duration(financial.orderMillis))
                    OrderRow("Расчётная длительность", duration(financial.workMillis), accent)
                    // Waiting gets no separate figure; the row only notes that it is part of the
                    // order time whenever that time is known.
                    OrderRow("Ожидание внутри", if (financial.orderMillis != null) "Уже включено" else "—")
                }

                OrderPlate {
                    OrderTitle("Стоимость и удержания")
                    Spacer(Modifier.height(8.dp))
                    OrderRow("Стоимость заказа", money(displayOrder.gross?.toBigDecimal()))
                    OrderRow("Агрегатор", debit(displayOrder.aggregator), debitColor(displayOrder.aggregator))
                    OrderRow("Парк", debit(displayOrder.park), debitColor(displayOrder.park))
                    // Orders that exclude tax hide this row, and the unpaid-tax row further down
                    // is hidden the same way.
                    if (!displayOrder.excludesTax()) {
                        OrderRow("Налог удержан", debit(displayOrder.tax), debitColor(displayOrder.tax))
                    }
                    OrderRow("На руки", money(financial.onHand), CardPositive)
                }

                OrderPlate {
                    OrderTitle("Расходы по настройкам")
                    Spacer(Modifier.height(8.dp))
                    OrderRow("Топливо", money(financial.fuel), CardExpense)
                    OrderRow("ТО", money(financial.maintenance), CardExpense)
                    OrderRow("Аренда", money(financial.rent), CardExpense)
                    OrderRow("Страховка", money(financial.insurance), CardExpense)
                    OrderRow("Прочие расходы", money(financial.other), CardExpense)
                    if (!displayOrder.excludesTax()) {
                        OrderRow("Налог не удержан", money(financial.unpaidTax), CardExpense)
                    }
                }

                OrderPlate {
                    OrderTitle("Расстояние")
                    Spacer(Modifier.height(8.dp))
                    OrderRow("На заказе", distance(displayOrder.meters))
                    // Pickup distance comes from the calculation facts and shows "—" when there
                    // are none.
                    OrderRow("На подаче", distance(displayOrder.calculationFacts()?.pickupMeters))
                }

                OrderPlate {
                    OrderTitle("Маршрут на карте")
                    // The map receives the details as they are, which is null after expiry or when
                    // the order has none.
                    OrderRouteMap(details)
                }
            }
        }
    }
}

@Composable
private fun OrderPlate(
    hero: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The hero card gets a larger corner radius (32dp against 24dp) and larger padding (20dp
    // against 16dp); every card spaces its children 16dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(cardColor, RoundedCornerShape(if (hero) 32.dp else 24.dp))
            .padding(if (hero) 20.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

@Composable
private fun OrderTitle(text: String) {
    Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
}

@Composable
private fun OrderAddress(label: String, address: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null address is shown as a muted "—", so a missing point is still marked by its label.
        Text(label, color = muted, fontSize = 12.sp)
        Text(
            address ?: "—",
            color = if (address == null) muted else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun OrderSummary(label: String, value: String, modifier: Modifier, color: Color = Color.White) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = muted, fontSize = 12.sp)
        Text(
            value,
            color = if (value == "—") muted else color,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun OrderRow(label: String, value: String, color: Color = Color.White) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label takes all remaining width, while the value is capped at 132dp and wraps
            // right-aligned, so long labels never push values off the card.
            Text(label, Modifier.weight(1f), color = muted, fontSize = 14.sp, lineHeight = 18.sp)
            Text(
                value,
                Modifier.widthIn(max = 132.dp),
                color = if (value == "—") muted else color,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                lineHeight = 18.sp,
            )
        }
        // Every row ends with its own divider, including the last row in a card.
        HorizontalDivider(color = CardDivider)
    }
}

/**
 * Null becomes "—"; any other value is formatted by tripMoney.
 */
private fun money(value: BigDecimal?) = value?.tripMoney() ?: "—"

/**
 * Meters become kilometres with one decimal, rounded half up, with trailing zeros dropped and a
 * comma as separator: 12345 gives "12,3 км", 5000 gives "5 км", and 10000 gives "10 км" because
 * toPlainString avoids exponent form.
 */
private fun distance(value: Long?): String =
    value?.let {
        "${BigDecimal(it).movePointLeft(3).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')} км"
    } ?: "—"

/**
 * Only a positive deduction gets the minus sign in front of the tripMoney text; zero and negative
 * values are passed to tripMoney without an added sign, and null becomes "—".
 */
private fun debit(value: Long?): String =
    value?.let { "${if (it > 0L) "−" else ""}${BigDecimal.valueOf(it).tripMoney()}" } ?: "—"

/**
 * The colour matches debit(): only a positive value is painted negative, and null, zero or
 * negative values stay white.
 */
private fun debitColor(value: Long?): Color =
    if (value != null && value > 0L) CardNegative else Color.White
