/*
 * Renders two card composables: BonusCard shows one shift bonus's amounts, fees, taxes and
 * timestamps, and HistoryCard summarizes one shift. Both build a Panel from Metric rows and Text
 * lines, formatting money with money, instants with date and spans with duration. BonusCard
 * formats dates in the caller's zone, while HistoryCard uses the shift's own configured zone.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp


@Composable
private fun BonusCard(bonus: OutsideOperation, zone: String) {
    Panel {
        Text("Бонус смены", fontWeight = FontWeight.Bold)
        Metric(
            "Начислено",
            money(bonus.amount)
        )
        // onHand() must be non-null here, because requireNotNull throws IllegalArgumentException,
        // unlike the nullable fee and tax rows, which fall back to a placeholder.
        Metric(
            "На руки",
            money(
                requireNotNull(bonus.onHand())
            )
        )
        Metric(
            "Комиссия агрегатора",
            bonus.aggregator?.let(::money) ?: "Нет данных"
        )
        Metric(
            "Комиссия парка",
            bonus.park?.let(::money) ?: "Нет данных"
        )
        Metric(
            "Удержанный налог",
            bonus.tax?.let(::money) ?: "Нет данных"
        )
        Metric(
            "Налог к уплате",
            bonus.unpaidTax?.let(::money) ?: "Нет данных"
        )
        Metric(
            "Чистый доход",
            money(
                requireNotNull(bonus.clean())
            )
        )
        // When accruedAt is null, the raw bonus.day value is shown instead of a formatted date.
        Text(
            text = "Начислен: ${bonus.accruedAt?.let { instant ->
                date(
                    instant,
                    zone
                )
            } ?: bonus.day}",
            color = muted
        )
        bonus.deliveredAt?.let { instant ->
            Text(
                text = "Получен приложением: ${date(instant, zone)}",
                color = muted
            )
        }
        // The note depends on includedInOrder, since an included bonus is already part of the
        // order price.
        Text(
            text = if (bonus.includedInOrder) {
                "Уже входит в стоимость заказа, повторно не прибавляется."
            } else {
                "Отдельно от поездок. Не входит в средний чек и лучшую поездку."
            },
            color = muted,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun HistoryCard(s: Shift, now: Long, open: () -> Unit) {
    Panel(open) {
        Text(
            date(s.startedAt, s.config.zone),
            fontWeight = FontWeight.Bold
        )
        // A set endedAt takes precedence, so the paused flag only matters for unfinished shifts.
        Text(
            s.endedAt?.let { "До ${date(it, s.config.zone)}" }
                ?: if (s.paused) "На паузе" else "Смена идёт",
            color = accent
        )
        Metric(
            "На руки",
            money(s.onHand())
        )
        Metric(
            "Чистый доход",
            money(s.finances().clean)
        )
        // Work time is measured against the caller-supplied now, so it changes only when a new now
        // arrives.
        Metric(
            "Рабочее время",
            duration(s.workMillis(now))
        )
    }
}
