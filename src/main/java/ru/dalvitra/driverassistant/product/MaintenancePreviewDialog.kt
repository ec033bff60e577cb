/*
 * Shows a confirmation dialog for changing or deleting a maintenance ("ТО") payment by comparing
 * shifts before and after the change. The dialog recomputes expense allocation for the source
 * shifts and for the proposed shifts, then lists the reserve balance, each changed maintenance
 * expense and every shift whose clean income moves. It writes nothing itself; applying or
 * cancelling goes through the caller's callbacks.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun MaintenancePaymentChanges(before: List<Shift>, after: List<Shift>) {
    // Only expenses still present in the new shifts are compared, so a fully removed payment gets
    // no row here.
    after.forEach { shift ->
        val old = before.firstOrNull { it.id == shift.id }
        shift.expenses.filter { it.category == "ТО" }.forEach { expense ->
            val previous = old?.expenses?.firstOrNull { it.id == expense.id }
            // A maintenance expense with no earlier match is new and shows "—" as its old payment.
            if (previous != expense) {
                Text("ТО · смена ${date(shift.startedAt, shift.config.zone)}")
                Text("Оплата: ${previous?.let { money(it.amount) } ?: "—"} → ${money(expense.amount)}")
                Text("Из резерва: ${money(previous?.maintenanceCovered ?: BigDecimal.ZERO)} → ${money(expense.maintenanceCovered ?: BigDecimal.ZERO)}")
                // The extra cost is the amount minus the reserve-covered part: 5000 with 3000
                // covered gives 2000, and a missing earlier expense gives 0.
                Text("Дополнительный расход: ${money(BigDecimal.valueOf(previous?.amount ?: 0L).subtract(previous?.maintenanceCovered ?: BigDecimal.ZERO))} → ${money(BigDecimal.valueOf(expense.amount).subtract(expense.maintenanceCovered ?: BigDecimal.ZERO))}")
            }
        }
    }
}

@Composable
fun MaintenancePreviewDialog(
    preview: MaintenancePreview,
    busy: Boolean,
    dismiss: () -> Unit,
    apply: () -> Unit,
) {
    // Both calculations share one timestamp, so any difference comes only from the changed shifts.
    val now = System.currentTimeMillis()
    val before = ExpenseAllocation.calculate(preview.source, now)
    val after = ExpenseAllocation.calculate(preview.source.copy(shifts = preview.after), now)
    AppAlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = { TextButton(onClick = apply, enabled = !busy) { Text("Изменить") } },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text(if (preview.payment == null) "Удалить оплату ТО?" else "Оплата ТО") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (preview.payment == null) {
                    // single throws unless the shift and the expense each appear exactly once in
                    // the source.
                    val changed = preview.source.shifts.single { it.id == preview.shiftId }
                    val expense = changed.expenses.single { it.id == preview.expenseId }
                    Text("Удаляется оплата ${money(expense.amount)}. ${expense.paymentDescription()}.")
                    Text("Покрытие последующих оплат пересчитается.")
                }
                Text("Доступный резерв: ${money(preview.balanceBefore)} → ${money(preview.balanceAfter)}")
                MaintenancePaymentChanges(preview.source.shifts, preview.after)
                preview.after.forEach { shift ->
                    val prior = preview.source.shifts.single { it.id == shift.id }
                    // compareTo ignores BigDecimal scale, so 100.0 and 100.00 do not count as a
                    // change.
                    if (after.finance(shift).clean.compareTo(before.finance(prior).clean) != 0) {
                        Text("Чистый доход смены ${date(shift.startedAt, shift.config.zone)}: ${money(before.finance(prior).clean)} → ${money(after.finance(shift).clean)}")
                    }
                }
                Text("Запись обслуживания и одометр не меняются.")
            }
        },
    )
}
