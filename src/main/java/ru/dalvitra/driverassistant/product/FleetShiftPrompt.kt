/*
 * Shows a dialog for a shift proposal, with title and body chosen by its kind. The confirm button
 * reports "start", "pause" or "resume" through action. For the two stop kinds, a second button
 * reports "finish".
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun FleetShiftPrompt(hint: FleetShiftProposal, dismiss: () -> Unit, action: (String) -> Unit) {
    AppAlertDialog(dismiss, title = { Text(FleetShiftNotifications.title(hint.kind)) },
        text = { Text(FleetShiftNotifications.body(hint.kind)) },
        confirmButton = {
            TextButton({ confirmAction(action, hint) }) {
                Text(when (hint.kind) {
                    "start" -> "Начать смену"
                    "stop", "stop_order" -> "На паузу"
                    else -> "Продолжить"
                })
            }
        }, dismissButton = {
            if (hint.kind in listOf("stop", "stop_order")) {
                TextButton({ action("finish") }) { Text("Завершить") }
            }
        })
}

/**
 * Maps "stop" and "stop_order" to "pause" and "start" to "start". Any other kind, unknown ones
 * included, becomes "resume", matching the fallback label.
 */
private fun confirmAction(action: (String) -> Unit, hint: FleetShiftProposal) {
    val result = when (hint.kind) {
        "stop_order", "stop" -> "pause"
        "start" -> "start"
        else -> "resume"
    }
    action(result)
}
