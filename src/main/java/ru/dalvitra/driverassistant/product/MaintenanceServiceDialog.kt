/*
 * Shows a confirmation dialog for recording a completed maintenance visit at an odometer reading
 * the user types. The typed text stays in local saveable state until the confirm button validates
 * it. A valid reading is passed to save and an invalid one to error; the dialog does not close
 * itself in either case. While busy is true the buttons and the field are disabled, and dismiss
 * requests are ignored.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun MaintenanceServiceDialog(
    currentOdometer: Long,
    busy: Boolean,
    dismiss: () -> Unit,
    error: (String) -> Unit,
    save: (Long) -> Unit,
) {
    // Starts empty, so confirming without typing goes to error; rememberSaveable keeps the typed
    // text across recomposition and configuration changes.
    var value by rememberSaveable { mutableStateOf("") }

    AppAlertDialog(
        onDismissRequest = {
            if (!busy) {
                // The guard keeps the dialog open while busy, so an in-progress save cannot be
                // interrupted this way.
                dismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val odometer = value.takeIf { field -> field.matches(Regex("[0-9]{1,7}")) }
                        ?.toLongOrNull()
                        ?.takeIf { parsed -> parsed in 0..currentOdometer }

                    if (odometer != null) {
                        // The regex allows only 1 to 7 ASCII digits, so toLongOrNull cannot
                        // overflow. With currentOdometer 150000, "120000" is saved, while "160000"
                        // (out of range) and "12a" (fails the regex) go to error.
                        save(odometer)
                    } else {
                        // The message names the accepted range. Hiding the dialog is left to the
                        // caller.
                        error("Укажите пробег от 0 до $currentOdometer км")
                    }
                },
                enabled = !busy,
            ) {
                Text("Выполнил")
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
                enabled = !busy,
            ) {
                Text("Отмена")
            }
        },
        title = { Text("Отметить ТО выполненным") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Укажите одометр на момент ТО. Последний известный пробег: $currentOdometer км.",
                )
                Text(
                    "Если пробег автомобиля изменился, сначала обновите его в настройках.",
                )
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        if (it.length <= 7) {
                            // Input longer than 7 characters is dropped rather than truncated,
                            // which matches the regex's digit limit.
                            value = it
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    label = { Text("Пробег при ТО, км") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Text(
                    "Обновится срок следующего ТО. Оплата и расходы этой записью не меняются.",
                )
            }
        },
    )
}
