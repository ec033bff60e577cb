/*
 * Shows an order entry's details in a Compose panel: a heading, receive time and gross, then
 * either the shift named by target or the reason the order stays outside totals.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class OrderEntryDetails(
    private val entry: OrderEntry,
    private val target: String?,
    private val state: ProductSnapshot,
    private val config: DriverConfig,
) {

    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        // A non-null accepted version means this entry revises an order already in totals.
        Text(if (entry.accepted != null) "Изменение заказа" else "Новый заказ", fontWeight = FontWeight.Bold)
        Text(entry.incoming.receivedAt?.let { receivedAt -> date(receivedAt, config.zone) } ?: "Время получения неизвестно", color = muted)
        Metric("Стоимость заказа", entry.incoming.gross?.let { gross -> money(gross) } ?: "Нет данных")
        val id = target
        if (id != null) {
            // single throws unless exactly one shift has this id, so a non-null target must match
            // one shift in the snapshot.
            val shift = state.shifts.single { shift -> shift.id == id }
            Text("Смена ${date(shift.startedAt, config.zone)}")
            Text("Ожидаем полные данные источника. Итоги обновятся автоматически.", color = muted)
        } else {
            // Reasons are checked in order, so a cancelled order without trip data still shows the
            // cancellation text.
            Text(if (entry.incoming.status == "cancelled") "Получены сведения об отмене заказа." else if (entry.incoming.status == "in_progress") "Заказ ещё не завершён." else if (entry.incoming.tripOrNull() == null) "Данных для расчёта недостаточно. Известные сведения сохранены." else "Нет единственной подходящей смены без пересечения пауз и заказов.", color = muted)
            Text(if (entry.accepted != null) "Новые сведения сохранены отдельно. Ранее принятая версия остаётся в итогах." else "Заказ сохранён отдельно и пока не включён в итоги.", color = muted)
        }
    }
}
