/*
 * Pieces of the history screen: saving a picked day, a column for one shift on the selected day, a
 * button leading to trips with no shift, and shift time ranges as text. ShiftDayColumn finds the
 * selected day's earnings, narrows that day's work to the shift, and passes it to DayShiftCard
 * with click callbacks that open a shift. Times are shown in the shift's own configured zone.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Stores the picked day and reports the stored text to the caller.
private fun selectHistoryDay(
    date: LocalDate,
    onDateSelected: (String) -> Unit,
    dateText: MutableState<String>,
) {
    setHistoryDateText(dateText, date.toString())
    onDateSelected(historyDateText(dateText))
}

@Composable
private fun ShiftDayColumn(
    shift: Shift,
    now: Long,
    history: List<DayEarnings>?,
    onOpenShift: (String) -> Unit,
    snapshot: ProductSnapshot,
    selectedDay: LocalDate,
) {
    Column(
        modifier = Modifier.testTag("history-shift:${shift.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null history gives null here and so null dayWork. Otherwise exactly one entry must
        // match selectedDay, or single throws.
        val dayEarnings = history?.single { it.day == selectedDay }
        // Shifts that the legacy snapshot also knows get no per-day work breakdown.
        val dayWork = dayEarnings?.work?.let { work ->
            if (snapshot.legacy?.shifts?.any { it.id == shift.id } == true) {
                null
            } else work.filter { it.shiftId == shift.id }
        }
        DayShiftCard(
            shift = shift,
            now = now,
            dayWork = dayWork,
            canOpenShift = true,
            onTimeClick = remember(onOpenShift, snapshot, shift) {
                {
                    // Falls back to the shift's own id when unifiedTimeIssue returns null or its
                    // target is null.
                    val target = unifiedTimeIssue(snapshot, shift)?.target ?: shift.id
                    onOpenShift(target)
                }
            },
            onShiftClick = remember(onOpenShift, shift) { { onOpenShift(shift.id) } },
        )
    }
}

@Composable
private fun ShiftlessTripsItem(
    snapshot: ProductSnapshot,
    onOpenShiftless: () -> Unit,
    editable: Boolean,
    contentScope: LazyItemScope,
) {
    with(contentScope) {
        // The count is the size of OrderAssignment.available(snapshot). The button is disabled
        // while editable is true.
        AzimuthButton(
            text = "Поездки без смены (${OrderAssignment.available(snapshot).size})",
            onClick = onOpenShiftless,
            modifier = Modifier.fillMaxWidth(),
            enabled = !editable,
        )
    }
}

/**
 * Formats in the shift's own zone as HH:mm. ZoneId.of throws if config.zone is not a valid zone
 * id.
 */
private fun formatShiftTime(shift: Shift, epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.of(shift.config.zone)).format(DateTimeFormatter.ofPattern("HH:mm"))

private fun shiftTimeRange(shift: Shift): String {
    val start = formatShiftTime(shift, shift.startedAt)
    // An open shift has a null endedAt, so its range reads like "08:15–сейчас".
    val end = shift.endedAt?.let { formatShiftTime(shift, it) } ?: "сейчас"
    return "$start–$end"
}
