/*
 * Builds the day book's bottom tab bar, picks which screen fills the body above it, and draws the
 * shift home screen. DayProductContent holds no state of its own: every flag arrives as a
 * parameter and every action leaves through a callback. The order of its when branches decides
 * which screen wins when several flags are set at once. ShiftScreen lists the active shift,
 * today's result and that shift's trips, with trip times formatted in the day book's zone.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Each entry is a label, an icon and the index compared with tab: 0 is shift home, 1 history, 2
 * analytics, 3 leaders and 4 the profile.
 */
private val dayTabs = listOf(
    Triple("Смена", Icons.Filled.Home, 0),
    Triple("История", Icons.Filled.DateRange, 1),
    Triple("Аналитика", Icons.AutoMirrored.Filled.List, 2),
    Triple("Лидеры", Icons.Filled.Star, 3),
    Triple("Профиль", Icons.Filled.Person, 4),
)

/** The day book's tabs: shift home, history, analytics, leaders and the profile; [banner] shows above them. */
@Composable
internal fun DayBottomBar(tab: Int, banner: String?, select: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(background)) {
        // The banner line is drawn only when banner is non-null, and it sits above the tab row.
        banner?.let { Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = accent, fontSize = 14.sp) }
        Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The entry whose index equals tab is drawn as selected. A press reports the entry's
            // index, not its position in the list.
            dayTabs.forEach { (label, icon, index) -> ProductTab(label, icon, tab == index) { select(index) } }
        }
    }
}

/** The day book's main body under its bottom bar: the first branch that applies draws one screen. */
@Composable
internal fun DayProductContent(
    padding: PaddingValues,
    state: ProductSnapshot,
    book: DayBook,
    ui: UnifiedIncomeUi?,
    days: List<DayEarnings>,
    date: LocalDate,
    now: Long,
    busy: Boolean,
    tab: Int,
    active: Shift?,
    detailShift: Shift?,
    selectedDay: String?,
    operations: Boolean,
    operationsDay: String?,
    menuOpen: Boolean,
    resultDay: String?,
    resultShiftId: String?,
    banner: String?,
    updater: () -> Unit,
    radar: () -> Unit,
    saveTaxStatus: (String, () -> Unit) -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    deleteShift: ((Shift, () -> Unit) -> Unit)?,
    error: (String) -> Unit,
    selectTab: (Int) -> Unit,
    selectDay: (String?) -> Unit,
    openOperations: (String?) -> Unit,
    closeOperations: () -> Unit,
    toggleMenu: (Boolean) -> Unit,
    openRoute: (String, String?) -> Unit,
    openOperation: (String, String?) -> Unit,
    openOrder: (String) -> Unit,
    openFleetOperation: (String) -> Unit,
    openShift: (String?) -> Unit,
    share: (String?) -> Unit,
    closeResult: () -> Unit,
    dismissBanner: () -> Unit,
) {
    // Every screen below gets this same modifier, so each one fills the body inside the scaffold's
    // padding.
    val modifier = Modifier.fillMaxSize().padding(padding)
    val context = LocalContext.current
    // Opening an operation card takes two calls in this order: the route opens with the shift id,
    // then the same route name receives the operation id. Every screen below is given this helper
    // as ::operation.
    fun operation(shiftId: String, operationId: String) {
        openRoute("operation-card", shiftId)
        openOperation("operation-card", operationId)
    }
    when {
        // The profile branch comes first, so tab 4 shows the profile even while operations, a
        // detail shift or a result is open. Its back and openActive both return to tab 0.
        tab == 4 -> ProfileScreen(
            state, modifier, back = { selectTab(0) }, car = { openRoute("car", null) },
            tools = { openConsole(context) },
            updater = updater, categories = { openRoute("categories", null) }, permissions = { openRoute("permissions", null) },
            notifications = { openRoute("notifications", null) }, openActive = { selectTab(0) }, busy = busy,
        )
        // Inside operations, a selected day shows the manual income record for date. singleOrNull
        // gives null when the book has no such record or has more than one.
        operations && selectedDay != null -> DayIncomeScreen(
            date, book.records.singleOrNull { it.day == date }, busy, modifier, { selectDay(null) },
            { openRoute("income", null) }, { openRoute("delete-income", null) },
        )
        // With no day selected, the list shows every day when operationsDay is null; otherwise it
        // shows only the day whose ISO text equals operationsDay. A new operation goes to the
        // active shift, or else to the last stored shift.
        operations -> DayOperationsScreen(
            state, days.filter { operationsDay == null || it.day.toString() == operationsDay }, busy, modifier, closeOperations,
            { selectDay(it.toString()) }, ::operation, { openRoute("operation", active?.id ?: state.shifts.lastOrNull()?.id) },
            openOrder, openFleetOperation,
        )
        // Delete is offered only when deleteShift is non-null. Share passes the day the shift
        // started, in the book's zone.
        detailShift != null -> ShiftDetailsScreen(state, detailShift, now, busy, modifier, { openShift(null) }, update, deleteShift?.let { { openRoute("delete-work", detailShift.id) } }, { openRoute("edit-work", detailShift.id) }, { share(OutsideOperations.today(detailShift.startedAt, book.zone).toString()) })
        // A result view is the history opened at resultDay with extra actions. "Посмотреть детали"
        // is disabled without resultShiftId, and analytics closes the result before switching
        // tabs.
        resultDay != null -> HistoryScreen(
            state, now, busy, modifier, open = openShift, analytics = { closeResult(); selectTab(2) }, outside = {}, updates = {},
            initialDay = resultDay, back = closeResult, operations = { openOperations(it.toString()) }, order = openOrder,
            operation = ::operation, apiOperation = openFleetOperation,
            resultActions = {
                AzimuthButton("Поделиться", { share(resultDay) }, Modifier.fillMaxWidth())
                AzimuthButton("Посмотреть детали", { openShift(resultShiftId) }, Modifier.fillMaxWidth(), enabled = resultShiftId != null, outline = true, leadingIcon = null)
                TextButton(closeResult, Modifier.fillMaxWidth()) { Text("На главную", color = accent) }
            },
        )
        // A day picked outside operations opens the history at that day, and back clears the
        // selection.
        selectedDay != null -> HistoryScreen(
            state, now, busy, modifier, open = openShift, analytics = { selectDay(null); selectTab(2) }, outside = {}, updates = {},
            initialDay = selectedDay, back = { selectDay(null) }, operations = { openOperations(it.toString()) }, order = openOrder,
            operation = ::operation, apiOperation = openFleetOperation,
        )
        // This is the plain history tab. dayChanged turns an empty day string into null, so it
        // clears the selection.
        tab == 1 -> HistoryScreen(
            state, now, busy, modifier, open = openShift, analytics = { selectTab(2) }, outside = {}, updates = {},
            profile = { selectTab(4) }, start = { selectTab(0) }, dayChanged = { selectDay(it?.takeIf(String::isNotEmpty)) },
            operations = { openOperations(it.toString()) }, order = openOrder, operation = ::operation, apiOperation = openFleetOperation,
        )
        // The analytics screen's profile button switches to tab 4.
        tab == 2 -> AnalyticsScreen(state, now, modifier) { selectTab(4) }
        tab == 3 -> LeadersScreen(modifier, { selectTab(4) }, { selectTab(2) })
        // The setup's step after the car and its costs, until a status is chosen; back returns to the costs.
        state.config?.taxStatus == null -> TaxStatusScreen(null, busy, modifier, { openRoute("settings", null) }) { saveTaxStatus(it) {} }
        else -> ShiftScreen(state, days, date, now, busy, active, modifier, radar, update, selectTab, openOperations, openRoute, ::operation, selectDay)
    }
}

/** Shift home: the open shift with its timer and actions, or a start, then today's result. */
@Composable
internal fun ShiftScreen(
    state: ProductSnapshot,
    days: List<DayEarnings>,
    date: LocalDate,
    now: Long,
    busy: Boolean,
    active: Shift?,
    modifier: Modifier,
    radar: () -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    selectTab: (Int) -> Unit,
    openOperations: (String?) -> Unit,
    openRoute: (String, String?) -> Unit,
    operation: (String, String) -> Unit,
    selectDay: (String?) -> Unit,
) {
    // Today's earnings are matched by date; with no match, the empty item is shown instead of the
    // result card.
    val today = days.firstOrNull { it.day == date }
    // The session's connected flag decides whether the extra note appears in the trips list.
    val session = LocalPilotSession.current
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BoxWithConstraints(Modifier.weight(1f), content = ComposableSingletonsShiftScreens.shiftTitle)
            OutlinedButton(radar, content = ComposableSingletonsShiftScreens.radarButtonContent)
            IconButton({ selectTab(4) }, content = ComposableSingletonsShiftScreens.profileButtonIcon)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item("shift") {
                OriginalCard {
                    // Without an active shift, the card offers only a start button, disabled while
                    // busy.
                    if (active == null) {
                        Text("Смена не начата", color = muted, fontSize = 14.sp)
                        AzimuthButton("Начать смену", { openRoute("start", null) }, Modifier.fillMaxWidth(), enabled = !busy)
                    } else {
                        // A paused shift shows muted text; a running one shows it in the positive
                        // colour.
                        Text(if (active.paused) "На паузе" else "Смена идёт", color = if (active.paused) muted else positive, fontSize = 14.sp)
                        // The timer shows workMillis at now, so it advances only when the caller
                        // recomposes with a newer now.
                        HeroAmount(compactDuration(active.workMillis(now)), true, 40f, androidx.compose.ui.graphics.Color.White)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PauseButton(active, busy, update, Modifier.weight(1f))
                            AzimuthButton("Завершить", { openRoute("finish", active.id) }, Modifier.weight(1f), enabled = !busy)
                        }
                        OutlinedButton({ openRoute("operation", active.id) }, enabled = !busy, content = ComposableSingletonsShiftScreens.addExpenseButtonLabel)
                    }
                }
            }
            // Only one of the empty item and the result item is added, depending on whether today
            // has earnings.
            if (today == null) item("empty", content = ComposableSingletonsShiftScreens.emptyShiftItem)
            else item("result") {
                DayResultCard(today)
                TextButton({ selectDay(today.day.toString()) }) { Text("Детали дня", color = accent) }
            }
            item("operations") { TextButton({ openOperations(null) }, content = ComposableSingletonsShiftScreens.allOperationsButtonLabel) }
            item("orders-title", content = ComposableSingletonsShiftScreens.tripsTitleItem)
            // The note item is added only while the session is connected.
            if (session.connected) item("orders-mode", content = ComposableSingletonsShiftScreens.parkModeNoteItem)
            // Trips come only from the active shift; with no active shift the list is empty and
            // the empty item shows.
            val orders = active?.trips.orEmpty()
            if (orders.isEmpty()) item("orders-empty", content = ComposableSingletonsShiftScreens.noTripsItem)
            else items(orders, key = { "trip-" + it.id }) { trip ->
                ParameterRow(dayTime(trip.completedAt, state), trip.onHand().let(::money))
            }
        }
    }
}

/**
 * Shows the time of day in the book's zone, or Europe/Moscow when there is no day book.
 * Nanoseconds are dropped, so the text is HH:mm:ss, or HH:mm when the seconds are zero.
 */
private fun dayTime(at: Long, state: ProductSnapshot): String =
    java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.of(state.dayBook?.zone ?: "Europe/Moscow")).toLocalTime().withNano(0).toString()
