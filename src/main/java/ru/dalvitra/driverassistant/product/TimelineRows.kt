/*
 * Renders a shift's day timeline as Compose rows. TimelineRow picks a layout for each DayEvent by
 * its ShiftEvent variant: orders go to CompactTripRow, which shows a two-point A/B route with
 * times and the on-hand amount, and manual payments, manual incomes and park bonuses go to
 * LedgerRow. Times go through timeLabel in the given zone, and missing values show as a dash. Taps
 * report ids through callbacks. distanceLabel turns metres into kilometres with one decimal and a
 * comma separator.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import ru.dalvitra.driverassistant.R




@Composable

fun CompactTripRow(order: IncomingOrder, zone: String, open: () -> Unit) {

    Row(

        Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).clickable(onClick = open).padding(16.dp),

        verticalAlignment = Alignment.CenterVertically,

        horizontalArrangement = Arrangement.spacedBy(12.dp),

    ) {

        Column(

            Modifier.weight(1f),

            verticalArrangement = Arrangement.spacedBy(10.dp),

            horizontalAlignment = Alignment.Start,

        ) {

            // For "yandex_fleet" orders, point A uses the start time from calculationFacts, which
            // shows a dash when the facts are null. Other sources use receivedAt.
            TripPoint(

                if (order.source == "yandex_fleet") order.calculationFacts()?.startedAt else order.receivedAt,

                "A",

                order.route.firstOrNull(),

                zone,

            )

            // Point B only gets an address when the route has at least two entries, so a one-entry
            // route shows its address at A and a dash at B.
            TripPoint(order.completedAt, "B", order.route.takeIf { it.size > 1 }?.last(), zone)

        }

        // The amount shows a dash when knownOnHand is null.
        val amount = order.knownOnHand()?.let { signedOperationMoney(it) } ?: "—"

        Text(

            amount,

            Modifier.widthIn(max = 100.dp),

            color = earnedGreen,

            fontSize = 14.sp,

            lineHeight = 20.sp,

            fontWeight = FontWeight.SemiBold,

        )

    }

}

/**
 * The fixed 36dp time column keeps the A and B labels aligned, and the address takes the remaining
 * width.
 */
@Composable private fun TripPoint(at: Long?, point: String, address: String?, zone: String) {

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {

        Text(at?.let { timeLabel(it, zone) } ?: "—", Modifier.width(36.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)

        Text(point, color = accent, fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)

        Text(address ?: "—", Modifier.weight(1f), fontSize = 13.sp, lineHeight = 18.sp)

    }

}

@Composable fun TimelineRow(row: DayEvent, zone: String, order: (String) -> Unit, operation: (String, String) -> Unit, apiOperation: (String) -> Unit) {

    val time = row.at?.let { timeLabel(it, zone) } ?: "—"

    // Trip events are converted with IncomingOrder.fromTrip so both order variants share
    // CompactTripRow. Payment and income taps do nothing when the row has no shiftId, and income
    // keys get an "income:" prefix.
    when (val event = row.event) {

        is ShiftEvent.PartialOrder -> CompactTripRow(event.value, zone) { order(event.value.id) }

        is ShiftEvent.Order -> CompactTripRow(IncomingOrder.fromTrip(event.value), zone) { order(event.value.id) }

        is ShiftEvent.Payment -> LedgerRow(event.value.label(), "Добавлено вручную", "−" + money(event.value.paymentAmount()), time, costRed, if (event.value.category == "Парковка") R.drawable.az_design_square_parking else R.drawable.az_design_receipt) { row.shiftId?.let { operation(it, event.value.id) } }

        is ShiftEvent.Income -> LedgerRow(event.value.category, "Добавлено вручную", "+" + money(event.value.amount), time, if (event.value.category in listOf("Чаевые", "Бонус")) incomeBlue else earnedGreen, R.drawable.az_design_wallet) { row.shiftId?.let { operation(it, "income:${event.value.id}") } }

        is ShiftEvent.Bonus -> {

            // A bonus included in an order uses exactGross and shows it unsigned as part of the
            // trip sum. Other bonuses use displayAmount with a sign.
            val amount = if (event.value.includedInOrder == true) event.value.exactGross() else event.value.displayAmount()

            // Red marks a negative amount. A null amount counts as zero, so it falls through to
            // blue for tip or bonus kinds and green otherwise.
            LedgerRow(event.value.title, if (event.value.includedInOrder == true) "В сумме поездки" else "Получено от парка", if (event.value.includedInOrder == true) money(event.value.exactGross()) else signedOperationMoney(amount), time, if ((amount?.signum() ?: 0) < 0) costRed else if (event.value.kind in listOf("tip", "bonus")) incomeBlue else earnedGreen, R.drawable.az_design_wallet) { apiOperation(event.value.id) }

        }

    }

}

fun distanceLabel(meters: Long): String {

    // 1250 m becomes 1.250, rounds half-up to 1.3 and shows "1,3 км". 2000 m gives 2.0, which
    // trailing-zero stripping turns into "2 км".
    val kilometers = BigDecimal.valueOf(meters).movePointLeft(3).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

    return "$kilometers км"

}
