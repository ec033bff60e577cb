/*
 * Private handlers that turn screen events into writes of Compose MutableState values and calls to
 * injected callbacks such as updateShift, saveRecord, finish and setResult. Each save callback
 * takes the new Shift or DayRecord plus a completion lambda, and the follow-up state changes run
 * only inside that lambda, so a callback that never invokes it leaves the selections as they were.
 * Result keys are built as "day-income:" plus the date or "finish:" plus the shift id. Shift edits
 * build a new Shift with copy rather than changing the lists in place.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.UUID

// Handlers behind the day screens: the shift selection, the sharing, the pause
// and finish flows, the day record editing, and the expense and income saves.
private fun selectLatestShift(
    target: Shift?,
    snapshot: ProductSnapshot,
    shiftDetail: MutableState<String?>,
    selectedShift: MutableState<String?>,
    selectedTrip: MutableState<String?>,
    activeTab: MutableState<String>,
) {
    shiftDetail.value = null
    // An explicit target wins; otherwise the shift with the greatest startedAt is chosen, and with
    // no shifts at all the selection becomes null.
    selectedShift.value =
        target?.id ?: snapshot.shifts.maxByOrNull { it.startedAt }?.id
    selectedTrip.value = null
    activeTab.value = "operation"
}

private fun shareDay(
    earnings: List<DayEarnings>,
    summaryDate: MutableState<String?>,
    productTab: MutableState<String?>,
    selectedDay: MutableState<String?>,
    shareDate: MutableState<String?>,
    activeTab: MutableState<String>,
) {
    // Precedence runs summaryDate, productTab, selectedDay, then the last earnings day as an ISO
    // string; with all null and no earnings, shareDate is null but the tab still switches to
    // "share".
    shareDate.value =
        summaryDate.value ?: productTab.value ?: selectedDay.value
            ?: earnings.lastOrNull()?.day?.toString()
    activeTab.value = "share"
}

private fun togglePause(
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
) {
    // Only one branch runs, so the clock is read once; the completion passed to updateShift is
    // empty.
    val event = if (shift.paused) shift.resume(System.currentTimeMillis()) else shift.pause(System.currentTimeMillis())
    updateShift(event) {}
}

private fun togglePauseInDetail(
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
) {
    // Behaves the same as togglePause.
    val event = if (shift.paused) shift.resume(System.currentTimeMillis()) else shift.pause(System.currentTimeMillis())
    updateShift(event) {}
}

private fun onDayPicked(
    earnings: List<DayEarnings>,
    state: ProductSnapshot,
    selectedDay: MutableState<String?>,
    selectedShift: MutableState<String?>,
    day: LocalDate,
) {
    selectedDay.value = day.toString()
    // These are the shift ids that have work on the picked day; a day missing from earnings gives
    // an empty list and so a null selection below.
    val shifts = earnings.firstOrNull { it.day == day }?.work.orEmpty().map { it.shiftId }
    // Only ended shifts qualify, which makes the !! below hold; the latest end wins, e.g. shifts
    // ending at 100 and 250 select the one ending at 250.
    selectedShift.value =
        state.shifts
            .filter { it.id in shifts && it.endedAt != null }
            .maxByOrNull { it.endedAt!! }
            ?.id
}

/**
 * Stores resultId under the same day key that recordSaved and editRecordIncome later set to null.
 */
private fun dayIncomeResult(
    setResult: (String, String?) -> Unit,
    day: LocalDate,
    resultId: String,
) = setResult("day-income:$day", resultId)

private fun recordSaved(
    saveRecord: (DayRecord?, DayRecord, () -> Unit) -> Unit,
    setResult: (String, String?) -> Unit,
    day: LocalDate,
    editingShift: MutableState<String?>,
    selectedShift: MutableState<String?>,
    activeTab: MutableState<String?>,
    original: DayRecord?,
    record: DayRecord,
) = saveRecord(original, record) {
    // Runs only after saveRecord completes.
    setResult("day-income:$day", null)
    close(editingShift, selectedShift, activeTab)
}

private fun startShift(
    updateShift: (Shift, () -> Unit) -> Unit,
    mileage: Long?,
    config: DriverConfig,
    pendingShiftId: MutableState<String?>,
    selectedShift: MutableState<String?>,
    productTab: MutableState<String?>,
    activeTab: MutableState<String?>,
) {
    // The copy forces the new shift to start unpaused whatever Shift.start sets, and the id is a
    // fresh random UUID string.
    val newShift = Shift.start(
        id = UUID.randomUUID().toString(),
        startedAt = System.currentTimeMillis(),
        startMileage = mileage,
        config = config,
    ).copy(paused = false)
    updateShift(newShift) {
        // The pending id is cleared only once updateShift reports completion.
        pendingShiftId.value = null
        close(selectedShift, productTab, activeTab)
    }
}

private fun finishResult(
    setResult: (String, String?) -> Unit,
    shift: Shift,
    resultId: String,
) = setResult("finish:${shift.id}", resultId)

private fun finishConfirmed(
    finish: (DayCompletion, () -> Unit) -> Unit,
    shift: Shift,
    state: ProductSnapshot,
    resultId: MutableState<String?>,
    pendingShiftId: MutableState<String?>,
    activeOrderId: MutableState<String?>,
    openExpense: MutableState<String?>,
    operation: MutableState<String?>,
    editingShift: MutableState<String?>,
    editRecord: MutableState<String?>,
    productTab: MutableState<String?>,
    completion: DayCompletion,
) = finish(completion) {
    finishShift(
        shift,
        state,
        resultId,
        pendingShiftId,
        activeOrderId,
        openExpense,
        operation,
        editingShift,
        editRecord,
        productTab,
    )
}

private fun finishShift(
    shift: Shift,
    state: ProductSnapshot,
    resultId: MutableState<String?>,
    pendingShiftId: MutableState<String?>,
    activeOrderId: MutableState<String?>,
    openExpense: MutableState<String?>,
    operation: MutableState<String?>,
    editingShift: MutableState<String?>,
    editRecord: MutableState<String?>,
    productTab: MutableState<String?>,
) {
    // The shift is marked pending and the result cleared before the order check below.
    pendingShiftId.value = shift.id
    resultId.value = null
    // The reset happens when there is no unified state, when waiting returns something for this
    // shift, or when a "finish" command evaluated at the current time yields no currentOrderId.
    // The || chain short-circuits, so command is evaluated only when both earlier checks fail.
    val unified = state.unified
    // The selection is reset unless finishing leads on to a current order.
    if (unified == null ||
        UnifiedInteraction.waiting(unified, shift.id) != null ||
        UnifiedInteraction.command(
            unified,
            "finish",
            shift.id,
            System.currentTimeMillis(),
        ).currentOrderId == null
    ) {
        activeOrderId.value = null
        openExpense.value = null
        operation.value = shift.id
    }
    // This close runs whether or not the reset above happened.
    close(editingShift, editRecord, productTab)
}

private fun editRecordIncome(
    earnings: DayBook,
    day: LocalDate?,
    saveRecord: (DayRecord?, DayRecord, () -> Unit) -> Unit,
    setResult: (String, String?) -> Unit,
    editingShift: MutableState<String?>,
    selectedShift: MutableState<String?>,
    activeTab: MutableState<String?>,
) {
    // Only a record that is the single one for the day is cleared.
    earnings.records.singleOrNull { it.day == day }?.let { record ->
        saveRecord(
            record,
            record.copy(income = null, confirmed = false),
        ) {
            /**
             * Runs after saving a copy with income null and confirmed false. If there are zero or
             * several records for the day, nothing is saved and this does not run.
             */
            setResult("day-income:$day", null)
            close(editingShift, selectedShift, activeTab)
        }
    }
}

/**
 * A null expense or income compares ids against null, so its list stays unchanged unless an entry
 * has a null id.
 */
private fun removeExpenseOrIncome(
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    expense: Expense?,
    income: ManualIncome?,
    editingShift: MutableState<String?>,
    selectedShift: MutableState<String?>,
    activeTab: MutableState<String?>,
) = updateShift(
    shift.copy(
        expenses = shift.expenses.filterNot { it.id == expense?.id },
        incomes = shift.incomes.filterNot { it.id == income?.id },
    ),
) { close(editingShift, selectedShift, activeTab) }

private fun openShiftDetail(
    openShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    shiftDetail: MutableState<String?>,
    productTab: MutableState<String?>,
    activeTab: MutableState<String?>,
) {
    openShift(shift) { close(shiftDetail, productTab, activeTab) }
}

private fun closeShiftDialog(
    closeShift: ((Shift, () -> Unit) -> Unit)?,
    shift: Shift,
    operation: MutableState<String?>,
    shiftDetail: MutableState<String?>,
    detailShift: MutableState<String?>,
    openExpense: MutableState<String?>,
    openTrip: MutableState<String?>,
    editingShift: MutableState<String?>,
    selectedShift: MutableState<String?>,
) {
    // When closeShift is null nothing happens, including none of the state resets below.
    closeShift?.invoke(shift) {
        operation.value = null
        shiftDetail.value = null
        closeResult(detailShift, openExpense)
        close(openTrip, editingShift, selectedShift)
    }
}

private fun saveExpense(
    earnings: DayBook,
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    setResult: (String, String?) -> Unit,
    resultId: String,
    expenseId: MutableState<String?>,
    openTrip: MutableState<String?>,
    operation: MutableState<String?>,
    template: Boolean,
    error: (String) -> Unit,
    expense: Expense,
) = attempt(template, error) {
    // Whether and how a failure in this body reaches error depends on attempt with the template
    // flag.
    saveExpenseBody(
        expense,
        earnings,
        updateShift,
        shift,
        setResult,
        resultId,
        expenseId,
        openTrip,
        operation,
    )
}

private fun saveExpenseBody(
    expense: Expense,
    earnings: DayBook,
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    setResult: (String, String?) -> Unit,
    resultId: String,
    expenseId: MutableState<String?>,
    openTrip: MutableState<String?>,
    operation: MutableState<String?>,
) {
    // Throws IllegalArgumentException when the expense's day in the book's zone is before the
    // first term's start. terms.first() throws when terms is empty.
    require(OutsideOperations.today(expense.createdAt, earnings.zone) >= earnings.terms.first().from) {
        "Операция раньше начала учёта"
    }
    // Any entry with the same id is removed and the expense appended, so an edited expense moves
    // to the end of the list.
    updateShift(
        shift.copy(
            expenses = shift.expenses.filterNot { it.id == expense.id } + expense,
        ),
    ) {
        setResult(resultId, null)
        close(expenseId, openTrip, operation)
    }
}

/**
 * Removes every expense with this id and closes the same three states as saveExpenseBody.
 */
private fun deleteExpense(
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    expense: Expense,
    expenseId: MutableState<String?>,
    openTrip: MutableState<String?>,
    operation: MutableState<String?>,
) = updateShift(
    shift.copy(expenses = shift.expenses.filterNot { it.id == expense.id }),
) { close(expenseId, openTrip, operation) }

private fun operationDone(
    setResult: (String, String?) -> Unit,
    resultId: String,
    productTab: MutableState<String>,
) {
    // The tab is set before setResult is called.
    productTab.value = "operation"
    setResult(resultId, null)
}

private fun saveIncome(
    income: ManualIncome,
    earnings: DayBook,
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    setResult: (String, String?) -> Unit,
    resultId: String,
    expenseId: MutableState<String?>,
    openTrip: MutableState<String?>,
    operation: MutableState<String?>,
) {
    // Same date check as for expenses but without a message. This function is not wrapped in
    // attempt, so the exception propagates to the caller.
    require(OutsideOperations.today(income.createdAt, earnings.zone) >= earnings.terms.first().from)
    // The same three states are closed as in saveExpenseBody, and the result is set to null first.
    updateShift(shift.putIncome(income)) {
        setResult(resultId, null)
        close(expenseId, openTrip, operation)
    }
}

/**
 * Matches removeExpenseOrIncome but also sets the result to null and closes the expense and trip
 * states instead of the editing ones.
 */
private fun removeExpenseAndIncome(
    updateShift: (Shift, () -> Unit) -> Unit,
    shift: Shift,
    expense: Expense?,
    income: ManualIncome?,
    setResult: (String, String?) -> Unit,
    resultId: String,
    expenseId: MutableState<String?>,
    openTrip: MutableState<String?>,
    operation: MutableState<String?>,
) = updateShift(
    shift.copy(
        expenses = shift.expenses.filterNot { it.id == expense?.id },
        incomes = shift.incomes.filterNot { it.id == income?.id },
    ),
) {
    setResult(resultId, null)
    close(expenseId, openTrip, operation)
}
