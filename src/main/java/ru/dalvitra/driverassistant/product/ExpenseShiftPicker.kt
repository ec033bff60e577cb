/*
 * Shows a picker for attaching an expense to a shift when no shift covered the time the expense
 * was made. The top card shows the expense's label, creation time and amount. Below it, the given
 * shifts are listed with the newest first. Tapping a shift passes that shift's id to `save`. Every
 * timestamp is an epoch-millisecond value, rendered in the `zone` time zone with Russian month
 * names by `formatDate`.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dalvitra.driverassistant.R

@Composable
fun ExpenseShiftPicker(
    payment: Expense,
    shifts: List<Shift>,
    zone: String,
    busy: Boolean,
    back: () -> Unit,
    save: (String) -> Unit
) {
    // `dismiss` and `back` both get the same `back` callback, so closing the form by either route
    // leaves without saving.
    ShiftForm(
        title = "К какой смене отнести расход?",
        busy = busy,
        dismiss = back,
        container = background,
        back = back,
    ) {
        Text(
            "В это время смены не было.\nВыбери, к какой отнести расход.",
            color = muted,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardColor, RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The weights 1 and .8 split the row's free width about 56% to the label column and
            // 44% to the amount (1/1.8 and .8/1.8).
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(payment.label(), fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                // The pattern puts the date and the time on one line, for example "5 марта 2024 ·
                // 14:30".
                Text(formatDate(zone, payment.createdAt, "d MMMM yyyy · HH:mm"), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
            Text(money(payment.paymentAmount()), modifier = Modifier.weight(.8f), fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // `sortedByDescending` builds a new ordered list and leaves `shifts` as it is. An
            // empty list renders no rows, so only the heading card and the hint remain.
            shifts.sortedByDescending { it.startedAt }.forEach { shift ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 88.dp)
                        .background(cardColor, RoundedCornerShape(20.dp))
                        .clickable(enabled = !busy) { save(shift.id) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(formatDate(zone, shift.startedAt, "d MMMM yyyy"), fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${formatDate(zone, shift.startedAt, "HH:mm")}–${shift.endedAt?.let { formatDate(zone, it, "HH:mm") } ?: "сейчас"} · ${if (shift.endedAt == null) "Активная" else "Завершена"}",
                            color = muted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                    // The null content description leaves the chevron unannounced to accessibility
                    // services, since the row's texts already describe the shift.
                    Icon(painterResource(R.drawable.az_profile_chevron), null, Modifier.size(20.dp), tint = accent)
                }
            }
        }
        Text(
            "Нажми на смену, чтобы сохранить расход.",
            Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * `ZoneId.of` throws if `zone` is not a valid zone id. A new formatter is built on every call.
 */
private fun formatDate(zone: String, millis: Long, pattern: String): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone))
        .format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru-RU")))
