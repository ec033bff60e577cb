/*
 * Routes day-screen actions into Compose state holders: each handler writes screen names, ids,
 * filters or null into the MutableState objects it is given, and the navigation composable writes
 * the chosen tab. Callbacks such as confirm, accept and pauseShift receive a completion lambda, so
 * the screen is reset through close only when the callee runs it. Shift pause and resume go
 * through attempt, which reports IllegalArgumentException as a message.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

private fun readLong3(state: MutableLongState): Long = state.longValue
private fun readInt7(state: MutableIntState): Int = state.intValue
private fun readText10(state: MutableState<String?>): String? = state.value
private fun readText13(state: MutableState<String?>): String? = state.value
private fun readText16(state: MutableState<String?>): String? = state.value
private fun readText19(state: MutableState<String?>): String? = state.value
private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value
private fun readText25(state: MutableState<String?>): String? = state.value
private fun readText28(state: MutableState<String?>): String? = state.value
private fun readText31(state: MutableState<String?>): String? = state.value
private fun readText34(state: MutableState<String?>): String? = state.value
private fun readText37(state: MutableState<String?>): String? = state.value
private fun readText40(state: MutableState<String?>): String? = state.value
private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value
private fun readText46(state: MutableState<String?>): String? = state.value
private fun readText49(state: MutableState<String?>): String? = state.value
private fun readText52(state: MutableState<String?>): String? = state.value
private fun readText55(state: MutableState<String?>): String? = state.value
/**
 * With a legacy shift id, the id goes into filterType and the source becomes "edit-work". With a
 * null id, the day's LocalDate text goes into invoiceQuery and the source becomes "income".
 */
internal fun reviewIncome(
    filterType: MutableState<String?>,
    filterSource: MutableState<String?>,
    invoiceQuery: MutableState<String?>,
    unified: UnifiedIncomeDay
) { unified.legacyShiftId?.let { shiftId -> writeText17(filterType, shiftId); writeText14(filterSource, "edit-work") } ?: run { writeText11(invoiceQuery, unified.day.toString()); writeText14(filterSource, "income") } }
/**
 * Here accepted is passed as close's screen argument, so receipt is cleared only if accepted holds
 * "share".
 */
private fun noticeSelected(
    confirm: (ProductNotice, () -> Unit) -> Unit,
    accepted: MutableState<String?>,
    receipt: MutableState<String?>,
    errorNotice: MutableState<String?>,
    notice: ProductNotice
) { confirm(notice) { close(accepted, receipt, errorNotice) } }
// Runs the action unless busy; argument errors are reported through onError.
private fun attempt(busy: Boolean, onError: (String) -> Unit, action: () -> Unit) {
    // Only IllegalArgumentException is caught, so other exceptions propagate. A null message falls
    // back to the fixed prompt text. When busy is true, nothing runs and onError is not called.
    if (!busy) try { action() } catch (error: IllegalArgumentException) { onError(error.message ?: "Проверьте данные") }
}
/**
 * Actions are checked in order. "start" and "finish" switch the screen first. A non-null
 * shiftHint.hint then takes every other action. Only without a hint is the active shift paused or
 * resumed, and with no active shift nothing happens.
 */
private fun shiftAction(
    active: Shift?,
    shiftHint: UnifiedControl,
    settings: JSONObject,
    screen: MutableState<String?>,
    shiftId: MutableState<String?>,
    pauseShift: (String?, () -> Unit) -> Unit,
    success: Boolean,
    onError: (String?) -> Unit,
    action: String
) {
    // For "finish", the active shift's id is stored before the screen switches. That id is null
    // when no shift is active.
    if (action == "start") writeText14(screen, "start") else if (action == "finish") { writeText17(shiftId, active?.id); writeText14(screen, "finish") } else if (shiftHint.hint != null) shiftHint.hint.invoke(settings.id("id"), action) else active?.let { shift ->
        fun invoke() = if (action == "resume") pauseShift(shift.resume(System.currentTimeMillis()), {}) else pauseShift(shift.pause(System.currentTimeMillis()), {})
        // success is passed as attempt's busy flag, so the call is skipped while it is true.
        attempt(success, onError) { invoke() }
    }
}
/**
 * On completion, acceptMessage is written null before the screen is closed.
 */
private fun confirmDriverTerms(
    accept: (DriverConfig, DayTerms, () -> Unit) -> Unit,
    acceptMessage: MutableState<String?>,
    screen: MutableState<String?>,
    termsError: MutableState<String?>,
    msErrorText: MutableState<String?>,
    config: DriverConfig,
    terms: DayTerms
) { accept(config, terms) { writeText53(acceptMessage, null); close(screen, termsError, msErrorText) } }
private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeFlag44(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun closeResult(screen: MutableState<String?>, resultError: MutableState<String?>) { writeText35(screen, null); writeText38(resultError, null) }
internal fun closeOperations(operationsOpen: MutableState<Boolean>, operationKind: MutableState<String?>, operationError: MutableState<String?>) { writeFlag23(operationsOpen, false); writeText11(operationKind, null); writeText26(operationError, null) }
/**
 * The date's text is stored in operationError before the operations flag is set to true.
 */
internal fun openOperations(operationError: MutableState<String?>, operationsOpen: MutableState<Boolean>, date: LocalDate) { writeText26(operationError, date.toString()); writeFlag23(operationsOpen, true) }
/**
 * The "share" check reads screen before it is nulled. Swapping these steps would leave termsError
 * uncleared.
 */
internal fun close(screen: MutableState<String?>, termsError: MutableState<String?>, msErrorText: MutableState<String?>) { if (screen.value == "share") writeText41(termsError, null); writeText14(screen, null); writeText20(msErrorText, null) }
/**
 * The bar is hidden on tab 4 and while a license message, sync, export, account error or
 * auto-login error is present. Picking a different tab writes null to accountId, and every pick
 * writes the tab and nulls licenseMessage.
 */
@Composable private fun dayNavigation(
    tab: MutableIntState,
    accountId: MutableState<String?>,
    licenseMessage: MutableState<String?>,
    syncing: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    accountError: MutableState<String?>,
    autoLoginError: MutableState<String?>
) { if (tab.intValue != 4 && licenseMessage.value == null && !syncing.value && !exporting.value && accountError.value == null && autoLoginError.value == null) AzimuthNavigation(tab.intValue) { selected -> if (tab.intValue != selected) writeText29(accountId, null); writeInt8(tab, selected); writeText11(licenseMessage, null) } }
