/*
 * Shows a bonus entry's details in a Compose panel: amount, accrual and delivery times in
 * config.zone when present, a pending-data note, and an extra note when no target shift exists in
 * the current snapshot.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class IncomingEntryDetails(
    private val entry: OutsideEntry,
    private val state: ProductSnapshot,
    private val config: DriverConfig,
) {

    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        Text("Бонус · обновление смены", fontWeight = FontWeight.Bold)
        Text("Начислено ${money(entry.incoming.amount)}", color = accent)
        // Each timestamp line appears only when its value is non-null, with no placeholder
        // otherwise.
        val accruedAt = entry.incoming.accruedAt
        if (accruedAt != null) {
            Text("Начислен: ${date(accruedAt, config.zone)}")
        }
        val deliveredAt = entry.incoming.deliveredAt
        if (deliveredAt != null) {
            Text("Получен приложением: ${date(deliveredAt, config.zone)}")
        }
        Text("Ожидаем полные данные источника. Начисление обновится автоматически.", color = muted)
        // Первая из целевых смен, которая есть в текущем снимке
        val target = ShiftBonuses.targets(state, entry).firstOrNull { target -> state.shifts.any { shift -> shift.id == target } }
        // Null covers both an empty target list and targets whose ids match no shift.
        if (target == null) {
            Text("Связанная смена не найдена. Ожидаем уточнения источника.", color = muted)
        }
    }
}
