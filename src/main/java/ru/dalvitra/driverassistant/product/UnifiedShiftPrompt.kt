/*
 * Shows a confirmation dialog for a start, resume or stop shift hint. It turns the snapshot into
 * JSON and looks up the latest time event for the hint's evidence id. It formats that event's time
 * in the given zone and checks whether any order of the hinted shift is in progress. Buttons
 * report the chosen action as a string through action.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun UnifiedShiftPrompt(
    value: UnifiedSnapshot,
    hint: JSONObject,
    zone: String,
    dismiss: () -> Unit,
    action: (String) -> Unit
) {
    val kind = hint.string("kind")
    val snapshot = value.toJson()
    // If latest returns null, requireNotNull throws IllegalArgumentException during composition,
    // so the dialog never shows without an event.
    val event = requireNotNull(
        UnifiedShiftTime.latest(
            snapshot,
            hint.getJSONObject("evidence").id("id")
        )
    )
    // For a stop hint with an order in progress, this label is left out of the message text.
    val label = timeLabel(event.number("eventAt"), zone)
    // An order of this shift is still in progress, so no stop time is offered.
    val active = snapshot.rows("orders").any {
        it.optionalId(
            "shiftId"
        ) == hint.optionalId("shiftId") &&
            it.getJSONObject("incoming").string(
                "status"
            ) == "in_progress"
    }
    AppAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton({
                // A stop hint makes confirm send "pause", so finishing is only reachable through
                // the dismiss-slot button.
                action(
                    if (kind == "stop") {
                        "pause"
                    } else {
                        kind
                    }
                )
            }) {
                // Any kind other than start or resume, including stop, gets the pause label.
                Text(
                    when (kind) {
                        "start" -> "Начать смену"
                        "resume" -> "Продолжить"
                        else -> "На паузу"
                    }
                )
            }
        },
        dismissButton = {
            if (kind == "stop") {
                // For stop, the dismiss slot holds the finish action, so "Позже" is not offered;
                // onDismissRequest still closes the dialog.
                TextButton(
                    { action("finish") }
                ) {
                    Text("Завершить")
                }
            } else {
                TextButton(dismiss) {
                    Text(
                        "Позже"
                    )
                }
            }
        },
        title = {
            Text(
                FleetShiftNotifications.title(
                    kind
                )
            )
        },
        text = {
            Text(
                when (kind) {
                    "start" -> "Начать смену с $label?"
                    "resume" -> "Продолжить смену с $label?"
                    else -> if (
                        active
                    ) {
                        "Поставить смену на паузу или завершить?"
                    } else {
                        "Поставить смену на паузу или завершить с $label?"
                    }
                }
            )
        }
    )
}
