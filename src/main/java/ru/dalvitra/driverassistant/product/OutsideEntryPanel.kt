/*
 * Renders a bonus card for a shift update, with the accrued amount, the accrual and delivery times
 * when present, and a waiting note. It then looks through the entry's bonus targets, and if none
 * matches a shift in the snapshot it adds a note that the related shift was not found.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class OutsideEntryPanel(
    private val entry: OutsideEntry,
    private val state: ProductSnapshot,
    private val config: DriverConfig,
) : @Composable ColumnScope.() -> Unit {
    @Composable override operator fun invoke(panel: ColumnScope) {
        Text("Бонус · обновление смены", fontWeight = FontWeight.Bold)
        Text("Начислено ${money(entry.incoming.amount)}", color = accent)
        entry.incoming.accruedAt?.let { Text("Начислен: ${date(it, config.zone)}") }
        entry.incoming.deliveredAt?.let { Text("Получен приложением: ${date(it, config.zone)}") }
        Text("Ожидаем полные данные источника. Начисление обновится автоматически.", color = muted)
        // First bonus target that refers to a known shift
        val target = ShiftBonuses.targets(state, entry).firstOrNull { id -> state.shifts.any { shift -> shift.id == id } }
        // An empty target list also ends here, so the note appears whenever no listed id matches a
        // known shift.
        if (target == null) Text("Связанная смена не найдена. Ожидаем уточнения источника.", color = muted)
    }
}
