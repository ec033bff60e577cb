/*
 * Renders the body of a card for an incoming order inside a Column. It shows a heading that tells
 * a new order from a change to an accepted one, then the receive time, the gross amount and why
 * the order is not yet in the totals. When affected names a shift, it shows that shift's start and
 * a waiting note. Otherwise it picks the reason from the order's status and trip data.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class OrderEntryPanel(
    private val entry: OrderEntry,
    private val affected: String?,
    private val state: ProductSnapshot,
    private val config: DriverConfig,
) : @Composable ColumnScope.() -> Unit {
    @Composable override operator fun invoke(panel: ColumnScope) {
        Text(if (entry.accepted == null) "Новый заказ" else "Изменение заказа", fontWeight = FontWeight.Bold)
        // A missing receivedAt and a null result from date both fall back to the same unknown-time
        // text.
        Text(entry.incoming.receivedAt?.let { t -> date(t, config.zone) ?: "Время получения неизвестно" } ?: "Время получения неизвестно", color = muted)
        Metric("Стоимость заказа", entry.incoming.gross?.let(::money) ?: "Нет данных")
        if (affected != null) {
            // single throws unless exactly one shift has this id, so affected must name a shift in
            // state.
            val shift = state.shifts.single { item -> item.id == affected }
            Text("Смена " + date(shift.startedAt, config.zone))
            Text("Ожидаем полные данные источника. Итоги обновятся автоматически.", color = muted)
        } else {
            // The branches are tried in order, so a cancelled status wins even when trip data is
            // complete. The final text is shown only for finished orders whose trip data is
            // present.
            Text(when {
                entry.incoming.status=="cancelled"->"Получены сведения об отмене заказа."
                entry.incoming.status=="in_progress"->"Заказ ещё не завершён."
                entry.incoming.tripOrNull()==null->"Данных для расчёта недостаточно. Известные сведения сохранены."
                else->"Нет единственной подходящей смены без пересечения пауз и заказов."
            }, color = muted)
            Text(if (entry.accepted == null) "Заказ сохранён отдельно и пока не включён в итоги." else "Новые сведения сохранены отдельно. Ранее принятая версия остаётся в итогах.", color = muted)
        }
    }
}
