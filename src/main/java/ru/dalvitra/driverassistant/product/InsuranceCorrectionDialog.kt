/*
 * A two-step Compose dialog for changing one shift's insurance amount. The typed amount goes to
 * InsuranceLedger.preview, and the dialog then shows the before and after figures. A second
 * confirm hands that same preview to save. The preview state decides which step is shown and which
 * labels the buttons carry. Every action is blocked while busy is true.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * busy disables both buttons, the text field and outside dismissal. Validation messages go to
 * error instead of being shown inside the dialog.
 */
@Composable
fun InsuranceCorrectionDialog(
    state: ProductSnapshot,
    shift: Shift,
    now: Long,
    busy: Boolean,
    dismiss: () -> Unit,
    error: (String) -> Unit,
    save: (InsurancePreview) -> Unit,
) {
    // Keyed by shift.id, so opening the dialog for another shift starts from an empty field. The
    // text also survives configuration changes.
    var field by rememberSaveable(shift.id) { mutableStateOf("") }
    // Null means the input step and non-null means the preview step. Unlike field, this is held
    // with plain remember.
    var preview by remember { mutableStateOf<InsurancePreview?>(null) }
    // The first press shows the preview, the next one saves it.
    fun prepare() {
        // Saves the preview already on screen rather than recomputing it, so the saved values
        // match what the user confirmed.
        preview?.let { return save(it) }
        // Any IllegalArgumentException from parsing or previewing goes to error. The preview stays
        // null, so the dialog remains on the input step.
        try {
            preview = InsuranceLedger.preview(
                state,
                shift.id,
                BigDecimal.valueOf(parseRubles(field)),
                now,
            )
        } catch (e: IllegalArgumentException) {
            error(e.message ?: "Проверьте сумму")
        }
    }
    // In the preview step, the dismiss button returns to input and keeps the typed text.
    AppAlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(
                onClick = ::prepare,
                enabled = !busy,
            ) { Text(if (preview == null) "Проверить" else "Применить изменения") }
        },
        dismissButton = {
            TextButton(
                onClick = { if (preview == null) dismiss() else preview = null },
                enabled = !busy,
            ) { Text(if (preview == null) "Отмена" else "Вернуться к вводу") }
        },
        title = { Text("Изменить страховку смены") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A local copy is needed because preview is a delegated var and cannot be
                // smart-cast.
                val current = preview
                if (current == null) {
                    Text("Сейчас: ${money(shift.insuranceAmount())}. Укажите новую сумму, ноль разрешён.")
                    Text(
                        "Доступно для этой смены: " +
                            money(InsuranceLedger.balance(
                                state,
                                shift.insuranceMonth!!,
                                now,
                                shift.id,
                            ).remaining),
                    )
                    OutlinedTextField(
                        value = field,
                        onValueChange = { if (it.length <= 7) field = it },
                        enabled = !busy,
                        label = { Text("Страховка") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                } else {
                    // Uses the snapshot and time stored in the preview, not the current state or
                    // now. Both sides therefore come from the same data.
                    val before = ExpenseAllocation.calculate(current.source, current.now)
                        .finance(current.before)
                    // Only the shift with a matching id is swapped for its edited copy. All other
                    // shifts stay as they were.
                    val afterShifts = current.source.shifts.map { item ->
                        if (item.id == current.after.id) current.after else item
                    }
                    val after = ExpenseAllocation.calculate(
                        current.source.copy(shifts = afterShifts),
                        current.now,
                    ).finance(current.after)
                    Text("Страховка: ${money(current.before.insuranceAmount())} → ${money(current.after.insuranceAmount())}")
                    Text("Чистый доход смены: ${money(before.clean)} → ${money(after.clean)}")
                    // The month figures come precomputed in the preview rather than recalculated
                    // here.
                    Text("Остаток месяца: ${money(current.beforeMonth.remaining)} → ${money(current.afterMonth.remaining)}")
                    Text("Страховка вне смен: ${money(current.beforeMonth.outside)} → ${money(current.afterMonth.outside)}")
                    Text("Другие смены сохраняют свои суммы.")
                }
            }
        },
    )
}
