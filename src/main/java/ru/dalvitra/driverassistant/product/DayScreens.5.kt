package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun DayResultCard(day: DayEarnings) {
        AzimuthCard(Modifier.testTag("day-result")) {
            // A null net shows a dash and is drawn white, since a null signum is not -1. Only a
            // negative net uses the negative colour.
            HeroAmount(day.net?.let(::money) ?: "—", size = 40.dp, color = if (day.net?.signum() == -1) negative else Color.White)
            Text(dayStatus(day), color = accent, modifier = Modifier.testTag("day-status"))
            HorizontalDivider(color = muted.copy(alpha = 0.2f))
            DayRow("Доход после комиссий", day.incomeAfterCommissions?.let(::money) ?: "—")
            // Shown for any non-zero amount, negative included.
            if (day.dated.additionalIncome.signum() != 0) DayRow("Дополнительные доходы", money(day.dated.additionalIncome))
            DayRow("Расходы дня", money(day.costs))
        }
    }

@Composable
fun DayRow(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row in half, so a long label wraps instead of pushing the value
        // aside.
        Text(label, modifier = Modifier.weight(1f))
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }

@Composable
fun DayWorkMetrics(day: DayEarnings) =
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row's height is IntrinsicSize.Min, so fillMaxHeight makes both cards as tall as the
        // taller one.
        AzimuthCard(Modifier.weight(1f).fillMaxHeight()) {
            Text("Рабочее время", color = muted)
            Text(compactDuration(day.workMillis), fontWeight = FontWeight.SemiBold)
        }
        AzimuthCard(Modifier.weight(1f).fillMaxHeight()) {
            // One estimated segment is enough to mark the whole day's mileage as an estimate; an
            // empty work list gets no mark.
            val estimated = day.work.any {
                it.mileageSource == DayMileageSource.TIME_ESTIMATE ||
                    it.mileageSource == DayMileageSource.API_ESTIMATE
            }
            Text("Рабочий пробег${if (estimated) " · оценка" else ""}", color = muted)
            Text(day.knownMeters?.let(::dayKm) ?: "—", fontWeight = FontWeight.SemiBold)
        }
    }
