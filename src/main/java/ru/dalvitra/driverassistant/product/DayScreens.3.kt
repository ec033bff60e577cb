/*
 * Picks one screen for the driver assistant's day view from a set of shared mutable UI states,
 * testing them in a fixed priority order and returning after the first match. Each screen receives
 * callbacks that only write to those shared states: route strings, selected work, operation and
 * shift ids, day filters and overlay flags. Writing a state changes which branch wins on the next
 * composition, so screens open and close by setting or clearing values rather than by calling each
 * other. The step value picks the base tab once no overlay state is set.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Branch order is the precedence rule: profile first, then the income overlay, the operations
 * list, shift details, the result view, the operation-day history and finally the step tab. Moving
 * a check changes which screen wins when several states are set at once.
 */
@Composable
private fun DayProductScreenContent1(
    snapshot: ProductSnapshot,
    step: MutableIntState,
    route: MutableState<String>,
    onBack: () -> Unit,
    locked: Boolean,
    onCommand: (String, String) -> Unit,
    selectedDay: LocalDate,
    dayBook: DayBook,
    showIncomePeriodScreen: MutableState<Boolean>,
    selectedWorkId: MutableState<String?>,
    operationDay: MutableState<String?>,
    earningsDays: List<DayEarnings>,
    showDayOperationsScreen: MutableState<Boolean>,
    operationsScreenFilterDay: MutableState<String?>,
    selectedOperationId: MutableState<String?>,
    activeShift: Shift?,
    operationSearch: MutableState<String>,
    operationFilter: MutableState<String>,
    selectedShift: Shift?,
    currentTick: Long,
    selectedShiftId: MutableState<String?>,
    shareId: MutableState<String?>,
    resultDay: MutableState<String?>,
    historyFilterDay: MutableState<String?>,
    createNotice: (String) -> Unit,
    removeShift: (String, String) -> Unit,
    onDeleteWork: ((String, String) -> Unit)?,
    resultShiftId: MutableState<String?>,
    onUpdateSnapshot: () -> Unit,
    unifiedIncome: UnifiedIncomeUi?,
    padding: PaddingValues,
) {
    // Every screen gets the same modifier, so all of them fill the space and respect the padding
    // passed in.
    val contentModifier = Modifier.fillMaxSize().padding(padding)

    // Both the income screen's open action and the operations screen's delete action go through
    // this helper, so each selects the record and routes to "income".
    fun openIncomeRecord(recordId: String) {
        selectedWorkId.value = recordId
        route.value = "income"
    }

    // Clearing the day filter as well means a later open with no day does not keep showing the
    // previous day.
    fun closeDayOperations() {
        showDayOperationsScreen.value = false
        operationsScreenFilterDay.value = null
    }

    // Opens the day operations list, limited to one day when a day is given.
    fun openDayOperations(day: String?) {
        operationsScreenFilterDay.value = day
        showDayOperationsScreen.value = true
    }

    // Step 4 is checked before every overlay flag, so the profile screen covers any overlay that
    // is still set, and the return stops later branches from composing.
    if (step.intValue == 4) {
        ProfileScreen(
            snapshot = snapshot,
            modifier = contentModifier,
            onHome = { step.intValue = 0 },
            onAddCar = { route.value = "car" },
            onEditCar = {},
            onDeleteCar = onBack,
            onCategories = { route.value = "categories" },
            onPermissions = { route.value = "permissions" },
            onNotifications = { route.value = "notifications" },
            onShift = { step.intValue = 0 },
            locked = locked,
            onCommand = onCommand,
        )
        return
    }
    // onHistory only clears this flag, so the next composition falls through to the next set
    // state, for example the operations list if its flag is still true.
    if (showIncomePeriodScreen.value) {
        // Only a single matching record is shown; duplicates give no record.
        val day = dayBook.records.singleOrNull { it.day == selectedDay }
        DayIncomeScreen(
            selectedDay = selectedDay,
            day = day,
            locked = locked,
            modifier = contentModifier,
            onHistory = {
                showIncomePeriodScreen.value = false
            },
            onCalculate = { route.value = "income" },
            onDeleteDay = { route.value = "delete-income" },
            onOpenSelected = ::openIncomeRecord
        )
        return
    }
    if (showDayOperationsScreen.value) {
        // A day is kept if it has current income or if unifiedIncome flags it as needing review;
        // with a null unifiedIncome only hasCurrent counts. A non-null filter is compared with
        // day.day.toString(), so filters must be stored in that same text form, as onOpenDay does.
        val periodDays = earningsDays.filter { day ->
            val hasIncome = day.hasCurrent || unifiedIncome?.reviewForDay(day.day)?.needsReview == true
            hasIncome && (operationsScreenFilterDay.value == null || day.day.toString() == operationsScreenFilterDay.value)
        }
        // onOpenOperation selects the active shift, falls back to the last shift in the snapshot,
        // and leaves null when there are no shifts.
        DayOperationsScreen(
            snapshot = snapshot,
            earnings = periodDays,
            locked = locked,
            modifier = contentModifier,
            onClose = ::closeDayOperations,
            onOpenDay = { day ->
                operationDay.value = day.toString()
                showIncomePeriodScreen.value = true
            },
            onOpenSelected = { id, op ->
                selectedWorkId.value = id
                selectedOperationId.value = op
                route.value = "operation-card"
            },
            onOpenOperation = {
                selectedWorkId.value = activeShift?.id ?: snapshot.shifts.lastOrNull()?.id
                selectedOperationId.value = null
                route.value = "operation"
            },
            onSearch = { operationSearch.value = it },
            onFilter = { operationFilter.value = it },
            onDeleteSelected = ::openIncomeRecord
        )
        return
    }
    // Both the id and the resolved shift must be present; an id with no matching shift falls
    // through to the result and history branches.
    if (selectedShiftId.value != null && selectedShift != null) {
        // Keeps only the days on which at least one work entry belongs to this shift.
        val shiftEarnings =
            earningsDays.filter { day -> day.work.any { it.shiftId == selectedShift.id } }

        fun openShiftShare() {
            // The share id uses the first fallback that is not null: first earning day of the
            // shift, then resultDay, operationDay and historyFilterDay. If all are null, share
            // opens with a null id.
            shareId.value = shiftEarnings.firstOrNull()?.day?.toString()
                ?: resultDay.value ?: operationDay.value ?: historyFilterDay.value
            route.value = "share"
        }

        // onOpenEarningsDay sets both overlay flags. Because the income check comes first, the
        // income screen shows, and its history action then reveals the operations list underneath.
        ShiftDetailsScreen(
            shift = selectedShift,
            currentTick = currentTick,
            locked = locked,
            modifier = contentModifier,
            onClose = {
                selectedShiftId.value = null
            },
            onBack = ::openShiftShare,
            onSearch = { operationSearch.value = it },
            onOpenOperation = { id ->
                selectedWorkId.value = selectedShift.id
                selectedOperationId.value = id
                route.value = "operation-card"
            },
            onFilter = { operationFilter.value = it },
            onAddCheck = {
                selectedWorkId.value = selectedShift.id
                selectedOperationId.value = null
                route.value = "operation"
            },
            onEdit = {
                selectedWorkId.value = selectedShift.id
                route.value = "edit-work"
            },
            onEditDiscount = {},
            onEditOrders = {},
            onStart = {
                attempt(locked, createNotice) { removeShift(selectedShift.id, selectedShift.status) }
            },
            onFinish = {
                selectedWorkId.value = selectedShift.id
                route.value = "finish"
            },
            onDelete = onDeleteWork?.let {
                {
                    // The delete action is passed only when onDeleteWork is not null; the handler
                    // itself only selects the shift and routes to "delete-work".
                    selectedWorkId.value = selectedShift.id
                    route.value = "delete-work"
                }
            },
            earningsDays = shiftEarnings,
            onOpenEarningsDay = {
                operationDay.value = it.toString()
                showDayOperationsScreen.value = true
                showIncomePeriodScreen.value = true
            }
        )
        return
    }
    // The result view shows once resultDay is set, for example by the shift tab's
    // onOpenEarningsDay, and stays until closeResult or another earlier branch takes over.
    if (resultDay.value != null) {
        // Keying on resultDay discards remembered state inside this subtree when the day changes,
        // so the history screen starts fresh for each result day.
        key(resultDay.value) {
            val filterDay = resultDay.value
            HistoryScreen(
                snapshot = snapshot,
                currentTick = currentTick,
                locked = locked,
                modifier = contentModifier,
                onStartDay = {
                    selectedWorkId.value = it
                    selectedShiftId.value = it
                },
                onStartAll = {},
                onFinishDay = {},
                onDeleteDay = {},
                workFilterDay = filterDay,
                onClearWorkFilter = { closeResult(resultDay, resultShiftId) },
                onOpenEarningsDay = ::openDayOperations,
                onSearch = { operationSearch.value = it },
                onOpenOperation = { workId, id ->
                    selectedWorkId.value = workId
                    selectedOperationId.value = id
                    route.value = "operation-card"
                },
                onFilter = { operationFilter.value = it },
            ) {
                // Details are enabled only when unlocked and resultShiftId matches a shift still
                // in the snapshot. A deleted shift disables the button instead of opening a branch
                // with no shift.
                val detailEnabled = !locked && snapshot.shifts.any { it.id == resultShiftId.value }
                AzimuthButton(
                    text = "Поделиться",
                    onClick = {
                        shareId.value = resultDay.value
                        route.value = "share"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !locked,
                    cornerRadius = 18.dp
                )
                // Setting selectedShiftId makes the shift-details branch, which is checked
                // earlier, win on the next composition.
                AzimuthButton(
                    text = "Посмотреть детали",
                    onClick = {
                        selectedWorkId.value = resultShiftId.value
                        selectedShiftId.value = resultShiftId.value
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = detailEnabled,
                    outline = true,
                    cornerRadius = 18.dp
                )
                // operationDay is cleared too; otherwise closing the result would land on the
                // operation-day history instead of step 0.
                AzimuthButton(
                    text = "На главную",
                    onClick = {
                        closeResult(resultDay, resultShiftId)
                        operationDay.value = null
                        step.intValue = 0
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !locked,
                    secondary = true,
                    cornerRadius = 18.dp
                )
            }
        }
        return
    }
    // onClearWorkFilter clears only operationDay, so the view falls back to whichever step tab is
    // current.
    if (operationDay.value != null) {
        val filterDay = operationDay.value
        HistoryScreen(
            snapshot = snapshot,
            currentTick = currentTick,
            locked = locked,
            modifier = contentModifier,
            onStartDay = {
                selectedWorkId.value = it
                selectedShiftId.value = it
            },
            onStartAll = {
                operationDay.value = null
                step.intValue = 2
            },
            onFinishDay = {},
            onDeleteDay = {
                operationsScreenFilterDay.value = null
                showDayOperationsScreen.value = true
            },
            onEditOrders = {
                selectedWorkId.value = it
                selectedOperationId.value = null
                route.value = "operation"
            },
            workFilterDay = filterDay,
            onClearWorkFilter = { operationDay.value = null },
            onOpenEarningsDay = ::openDayOperations,
            onSearch = { operationSearch.value = it },
            onOpenOperation = { workId, id ->
                selectedWorkId.value = workId
                selectedOperationId.value = id
                route.value = "operation-card"
            },
            onFilter = { operationFilter.value = it },
        )
        return
    }
    // Steps 0, 1 and 2 map to shift, history and analytics; any other value except 4, which is
    // handled above, shows the leaders screen.
    when (step.intValue) {
        // onOpenEarningsDay takes the shift of the first work entry on that day and falls back to
        // the last shift in the snapshot. Setting resultDay then switches to the result branch on
        // the next composition.
        0 -> ShiftScreen(
            snapshot = snapshot,
            currentTick = currentTick,
            locked = locked,
            modifier = contentModifier,
            onStart = { route.value = "start" },
            onStop = {
                if (activeShift != null) {
                    // Removal runs only while a shift is active and passes that shift's id and
                    // status. It goes through attempt with the lock flag and notice callback.
                    attempt(locked, createNotice) { removeShift(activeShift.id, activeShift.status) }
                }
            },
            onFinish = {
                selectedWorkId.value = activeShift?.id
                route.value = "finish"
            },
            onAdd = {
                selectedWorkId.value = activeShift?.id
                selectedOperationId.value = null
                route.value = "operation"
            },
            onOpenWorkDay = { id ->
                selectedWorkId.value = id
                selectedShiftId.value = id
            },
            onSearch = { operationSearch.value = it },
            onOpenOperation = {
                selectedWorkId.value = activeShift?.id
                selectedOperationId.value = it
                route.value = "operation-card"
            },
            onSeeAll = { showDayOperationsScreen.value = true },
            onFilter = { operationFilter.value = it },
            onLog = { step.intValue = 4 },
            onUpdateSnapshot = onUpdateSnapshot,
            onNotice = { step.intValue = 2 },
            onOpenEarningsDay = { day ->
                val shiftId = earningsDays.firstOrNull { it.day == day }?.work?.firstOrNull()?.shiftId
                    ?: snapshot.shifts.lastOrNull()?.id
                resultDay.value = day.toString()
                resultShiftId.value = shiftId
            }
        )

        // This tab's filter is historyFilterDay, not operationDay, and onCommentChange writes
        // straight into it. The filter therefore survives tab switches, and the share fallback
        // above can also read it.
        1 -> HistoryScreen(
            snapshot = snapshot,
            currentTick = currentTick,
            locked = locked,
            modifier = contentModifier,
            onStartDay = {
                selectedWorkId.value = it
                selectedShiftId.value = it
            },
            onStartAll = { step.intValue = 2 },
            onFinishDay = {},
            onDeleteDay = {
                operationsScreenFilterDay.value = null
                showDayOperationsScreen.value = true
            },
            onEditDiscount = { step.intValue = 4 },
            onEditOrders = {
                selectedWorkId.value = it
                selectedOperationId.value = null
                route.value = "operation"
            },
            onFinish = { step.intValue = 0 },
            workFilterDay = historyFilterDay.value,
            onCommentChange = { historyFilterDay.value = it },
            onOpenEarningsDay = ::openDayOperations,
            onSearch = { operationSearch.value = it },
            onOpenOperation = { workId, id ->
                selectedWorkId.value = workId
                selectedOperationId.value = id
                route.value = "operation-card"
            },
            onFilter = { operationFilter.value = it },
        )

        // Command, notice, account and shift callbacks here are empty, so only the log and profile
        // actions change state, both to step 4.
        2 -> AnalyticsScreen(
            snapshot = snapshot,
            currentTick = currentTick,
            modifier = contentModifier,
            onCommand = { _, _ -> },
            onNotice = {},
            onAccount = { _, _ -> },
            onShifts = {},
            onLog = { step.intValue = 4 },
            onProfile = { step.intValue = 4 }
        )

        else -> LeadersScreen(
            modifier = contentModifier,
            onBack = { step.intValue = 4 },
            onLog = { step.intValue = 2 },
        )
    }
}
