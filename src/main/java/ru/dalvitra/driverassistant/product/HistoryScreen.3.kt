/*
 * Adds the history screen's rows to a lazy list and reads and writes the caller's month, menu and
 * day state through small accessor helpers. The month header parses the selected-month string as a
 * YearMonth, and the dropdown writes back month.toString(), which is the yyyy-MM form. Dates are
 * then filtered to that month, and each remaining day gets its own item with totals and shifts.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Builds the lazy list of the history screen: the title, the month picker,
// the entries of each day in the selected month and the available-orders entry.
private fun LazyListScope.historyScreenContent(
    dates: List<LocalDate>,
    snapshot: ProductSnapshot,
    selectedMonthState: MutableState<String>,
    menuExpandedState: MutableState<Boolean>,
    months: List<YearMonth>,
    baseAmount: Long,
    earnings: List<DayEarnings>?,
    shifts: List<Shift>,
    zoneId: String,
    selectedDayState: MutableState<String>,
    onEarningsClick: (String) -> Unit,
    showDetails: Boolean,
    onShiftClick: (Shift) -> Unit,
    onOrdersClick: () -> Unit,
) {
    item {
        Text(stringResource(R.string.history), fontSize = 24.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
    }
    item {
        // TopStart alignment anchors the dropdown to the header text that opens it.
        Box(contentAlignment = Alignment.TopStart) {
            // The pattern LLLL gives the standalone Russian month name, and replaceFirstChar
            // capitalizes its first letter for the heading.
            Text(
                YearMonth.parse(selectedMonth(selectedMonthState))
                    .format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru-RU")))
                    .replaceFirstChar { it.titlecase() },
                modifier = Modifier
                    .clickable { setMenuExpanded(menuExpandedState, true) }
                    .padding(vertical = 4.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            AppDropdownMenu(
                expanded = menuExpanded(menuExpandedState),
                onDismissRequest = { setMenuExpanded(menuExpandedState, false) },
            ) {
                // Picking a month both stores it and closes the menu, so the list recomposes with
                // the new month's days.
                months.forEach { month ->
                    DropdownMenuItem(
                        text = { Text(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru-RU")))) },
                        onClick = {
                            setSelectedMonth(selectedMonthState, month.toString())
                            setMenuExpanded(menuExpandedState, false)
                        },
                    )
                }
            }
        }
    }
    // Matching is by string, so the selected month must stay in YearMonth.toString form; any other
    // form matches no date here and makes the parse in the header fail.
    val visibleDates = dates.filter { YearMonth.from(it).toString() == selectedMonth(selectedMonthState) }
    // The loop below runs zero times in this case, so only the empty-state row follows the header.
    if (visibleDates.isEmpty()) item { EmptyHistoryState() }
    visibleDates.forEach { date ->
        val totals = AnalyticsModel.totals(snapshot, AnalyticsModel.period("day", date), baseAmount, earnings)
        // A shift belongs to the day if the day's earnings list it; without earnings data, by its start date
        val dayShifts = shifts.filter { shift ->
            val work = earnings?.singleOrNull { it.day == date }?.work
            // singleOrNull gives null when a date has no earnings entry or has more than one, and
            // both cases fall back to the start-date check.
            if (work != null) work.any { it.shiftId == shift.id } else OutsideOperations.today(shift.startedAt, zoneId) == date
        }
        // The key stays stable across recompositions, so each day's row keeps its state when the
        // month changes.
        item(key = "day:$date") {
            dayItem(date, selectedDayState, onEarningsClick, earnings, totals, dayShifts, showDetails, shifts, baseAmount, onShiftClick, snapshot)
        }
    }
    // This row is appended only when at least one order is available.
    if (OrderAssignment.available(snapshot).isNotEmpty()) {
        item { availableOrdersItem(snapshot, onOrdersClick, showDetails) }
    }
}
