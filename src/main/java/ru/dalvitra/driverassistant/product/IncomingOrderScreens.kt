/*
 * Renders a list for picking received orders and assigning them to a shift, plus the formatting
 * helpers it uses. Orders are grouped into day sections keyed by their local receive date.
 * Selection state lives with the caller: the list only reads the `selected` id set and reports
 * toggles through `select`. The `busy` flag disables card taps, checkboxes and the shift button
 * together, and the button also needs at least one selected order.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalvitra.driverassistant.R

private val IncomingPositive = Color(0xFF30D158)
private val IncomingNegative = Color(0xFFFF453A)

// Signed money amount; zero gets no sign, a missing value shows a dash
fun incomingAmount(value: Long?, debit: Boolean = false): String =
    value?.let { (if (it == 0L) "" else if (debit) "−" else "+") + BigDecimal.valueOf(it).tripMoney() } ?: "—"

/**
 * Formats epoch milliseconds in the named time zone using Russian month and day names, and returns
 * a dash when the time is null; ZoneId.of throws if the zone id is not valid.
 */
fun incomingDate(time: Long?, zone: String, pattern: String): String =
    time?.let {
        DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru"))
            .format(Instant.ofEpochMilli(it).atZone(ZoneId.of(zone)))
    } ?: "—"

/**
 * The back control is a 20dp tappable box with a spoken description, and the title takes all
 * remaining width through its weight.
 */
@Composable
internal fun IncomingHeader(title: String, back: () -> Unit) = Row(
    Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Box(
        Modifier.size(20.dp).clickable(role = Role.Button, onClick = back).semantics { contentDescription = "Назад" },
        contentAlignment = Alignment.Center
    ) {
        Image(painterResource(R.drawable.az_incoming_back), null, Modifier.size(18.dp))
    }
    Text(title, fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
}

/**
 * `select` receives the order id and the new checked state; `open` receives the id of a tapped
 * card; `choose` has no arguments and relies on the caller's own selection.
 */
@Composable
internal fun IncomingOrderList(
    orders: List<OrderEntry>,
    selected: Set<String>,
    zone: String,
    busy: Boolean,
    select: (String, Boolean) -> Unit,
    open: (String) -> Unit,
    choose: () -> Unit
) {
    Text(
        "Выберите заказы и укажите смену, в которой вы их выполнили.",
        color = muted,
        fontSize = 14.sp,
        lineHeight = 17.sp
    )
    // Orders are grouped by the local day they were received
    orders.groupBy { incomingDate(it.incoming.receivedAt, zone, "uuuu-MM-dd") }.forEach { (_, dayOrders) ->
        val date = incomingDate(dayOrders.first().incoming.receivedAt, zone, "d MMMM")
        // Counts only this day's selected orders, not the whole selection.
        val checked = dayOrders.count { it.incoming.id in selected }
        // Russian plural form of the count
        Text(
            date + " · выбрано $checked " + if (checked % 100 in 11..14) "заказов" else when (checked % 10) {
                1 -> "заказ"
                in 2..4 -> "заказа"
                else -> "заказов"
            },
            color = accent,
            fontSize = 14.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        dayOrders.forEach { item ->
            val order = item.incoming
            // Tapping anywhere on the card opens the order, except when busy.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(cardColor)
                    .clickable(enabled = !busy, role = Role.Button) { open(order.id) }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox has its own toggleable, so a tap here changes the selection
                        // instead of opening the card; the test tag carries the order id.
                        Box(
                            Modifier.size(16.dp)
                                .testTag("incoming-select-${order.id}")
                                .toggleable(order.id in selected, !busy, role = Role.Checkbox) { select(order.id, it) }
                                .semantics { contentDescription = "Выбрать заказ" },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(if (order.id in selected) "✓" else "□", color = muted, fontSize = 14.sp)
                        }
                        // Shows the receive and completion times, and either end becomes a dash
                        // when missing.
                        Text(
                            incomingDate(order.receivedAt, zone, "HH:mm") + "–" + incomingDate(order.completedAt, zone, "HH:mm"),
                            color = muted,
                            fontSize = 14.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // The gross amount is shown without a sign, unlike incomingAmount.
                        Text(order.gross?.let { BigDecimal.valueOf(it).tripMoney() } ?: "—", fontSize = 14.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    HorizontalDivider(color = Color(0xFF29282F))
                }
                // Any other status, including null, is labelled as a trip.
                val title = when (order.status) {
                    "cancelled" -> "Отмена заказа"
                    "in_progress" -> "Заказ"
                    else -> "Поездка"
                }
                // Meters become kilometres with a comma separator: 12500 becomes 12.500, then
                // 12.5, then "12,5 км", and 3000 becomes "3 км" after trailing zeros are stripped.
                val distance = order.meters?.let {
                    java.math.BigDecimal(it).movePointLeft(3).stripTrailingZeros().toPlainString().replace('.', ',') + " км"
                } ?: "—"
                Text("$title · $distance", color = muted, fontSize = 12.sp, lineHeight = 15.sp)
            }
        }
    }
    Text("—", color = muted, fontSize = 14.sp, lineHeight = 17.sp)
    // Enabled only when not busy and at least one order is selected.
    AzimuthButton(
        "Выбрать смену",
        choose,
        Modifier.fillMaxWidth(),
        enabled = !busy && selected.isNotEmpty(),
        radius = 18.dp,
        labelColor = Color.White
    )
}
