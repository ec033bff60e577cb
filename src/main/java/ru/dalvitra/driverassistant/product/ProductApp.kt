/*
 * Picks one of three screen trees from the snapshot, in a fixed order: a day book goes to
 * DayProductApp, which opens legacy shifts through LegacyShiftView; no config and no shifts go to
 * the two-step FirstSetup; anything else goes to LegacyProductApp. A park shift request is handled
 * before that choice, so its prompt is composed ahead of whichever tree follows. LegacyProductApp
 * keeps its navigation in saveable state holders. It hands them by reference to goBack, through
 * ProductAppGoBack and BackHandler, and goBack closes one layer per back press. All writes go out
 * through the callbacks, and most of them take a completion lambda that closes the screen or
 * dialog once the write is done.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dalvitra.driverassistant.R

/**
 * The app below the gates: the day book when one exists; before the first setup the car and its
 * costs, which create the day book; otherwise the shift screens of an install that keeps shifts
 * without a day book.
 */
@Composable
internal fun ProductApp(
    state: ProductSnapshot,
    busy: Boolean,
    visible: Boolean,
    saveSettings: (DriverConfig, () -> Unit) -> Unit,
    start: (Shift, () -> Unit) -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    error: (String) -> Unit,
    updater: () -> Unit,
    incoming: (Any?, Any?) -> Unit,
    applyShiftUpdates: (ShiftUpdatesPreview, () -> Unit) -> Unit,
    saveDraft: (String, String?) -> Unit,
    saveExpense: (String, Expense, String, () -> Unit) -> Unit,
    correctEnergy: (EnergyCorrection, String, () -> Unit) -> Unit,
    recordMaintenance: (Long, () -> Unit) -> Unit,
    payMaintenance: (MaintenancePreview, String, () -> Unit) -> Unit,
    correctInsurance: (InsurancePreview, () -> Unit) -> Unit,
    saveCategory: (ExpenseCategory, ExpenseCategory?, String?, () -> Unit) -> Unit,
    readNotice: (ProductNotice, () -> Unit) -> Unit,
    applyAssignment: (AssignmentPreview, String, () -> Unit) -> Unit,
    saveOutside: (OutsideOperation, OutsideEntry?, String, () -> Unit) -> Unit,
    receiveOutside: (OutsideOperation, () -> Unit) -> Unit,
    applyOutside: (OutsideEntry, () -> Unit) -> Unit,
    deleteShift: (Shift, () -> Unit) -> Unit,
    radar: () -> Unit,
    saveIncome: (String, ManualIncome?, String, String, () -> Unit) -> Unit,
    fleetRequest: Pair<String, String>?,
    fleetRequestHandled: () -> Unit,
    fleetAction: (String, String, Shift?, () -> Unit) -> Unit,
    saveDaySettings: (DriverConfig, DayTerms, () -> Unit) -> Unit,
    saveRecord: (DayRecord?, DayRecord, () -> Unit) -> Unit,
    saveReview: (DayBook, DayMileage, List<DayRecord>, () -> Unit) -> Unit,
    complete: (DayCompletion, () -> Unit) -> Unit,
    saveTaxStatus: (String, () -> Unit) -> Unit,
    updateLegacy: (Shift, () -> Unit) -> Unit,
) {
    // Without a unified document no unified prompt takes a park request: the stored fleet hint it
    // names is offered here while it is still available, and any other request is dropped. As in
    // DayProductApp, a request made while busy or hidden waits, so it is judged against the reload.
    val context = LocalContext.current
    // Only the fleet state load below reads the session.
    val session = LocalPilotSession.current
    // Plain remember, not saveable: after recreation the hint is null and the effect below loads
    // it again for a request that is still pending.
    var fleetHint by remember { mutableStateOf<FleetShiftProposal?>(null) }
    // Keyed on all four inputs, so the effect runs again when busy turns false or the screen
    // becomes visible. The waiting request is then judged against the fresh snapshot.
    LaunchedEffect(fleetRequest, state.unified, visible, busy) {
        // A null here leaves without calling fleetRequestHandled, so a request made while busy or
        // hidden stays pending. The same happens when a unified document exists, because that
        // branch passes the request on.
        val request = fleetRequest?.takeIf { state.unified == null && visible && !busy } ?: return@LaunchedEffect
        // The fleet state is read on the IO dispatcher. The result comes back to the effect's
        // coroutine before it touches Compose state.
        val fleet = withContext(Dispatchers.IO) { loadFleetShiftState(context, session) }
        // The proposal must be both available for the open shift at this moment and the one the
        // request names. For example, with request ("a", …) and proposal "b" available, the hint
        // becomes null.
        fleetHint = FleetShiftLogic.available(fleet, state.shifts.firstOrNull { it.endedAt == null }?.fleetOpen(), System.currentTimeMillis())
            ?.takeIf { it.id == request.first }
        // A request with no matching available proposal is marked handled, so it is not offered
        // again.
        if (fleetHint == null) fleetRequestHandled()
    }
    // The prompt stays while the hint is non-null, whichever screen tree is drawn below it.
    fleetHint?.let { hint ->
        fun choose(action: String, shift: Shift?) {
            fleetHint = null
            fleetAction(hint.id, action, shift) {}
            fleetRequestHandled()
        }
        // Dismissing sends "dismiss" with no shift.
        FleetShiftPrompt(hint, { choose("dismiss", null) }) { action ->
            val now = System.currentTimeMillis()
            // singleOrNull yields null when two or more shifts are open, and then pause, resume
            // and finish send a null shift. The effect above uses the first open shift instead.
            val active = state.shifts.singleOrNull { it.endedAt == null }
            // "start" builds a new shift with a random id, the known odometer and the config, or
            // null without a config. Any action other than start, pause and resume pauses the open
            // shift and finishes it at the same instant, with no odometer and its own rent and
            // insurance.
            choose(action, when (action) {
                "start" -> state.config?.let { Shift.start(java.util.UUID.randomUUID().toString(), now, state.knownOdometer(), it) }
                "pause" -> active?.pause(now)
                "resume" -> active?.resume(now)
                else -> active?.let { it.pause(now).finish(now, null, it.rent, it.insurance) }
            })
        }
    }
    // The day book wins over every other branch. The request reaches DayProductApp only with a
    // unified document; otherwise it was handled above. The trailing lambda is how the day book
    // shows a legacy shift, its dialog and its operation.
    if (state.dayBook != null) {
        DayProductApp(
            state, busy, visible, start, update, saveDaySettings, saveRecord, saveReview, saveDraft, saveCategory, deleteShift,
            saveTaxStatus, readNotice, updater, radar, error, complete, fleetRequest.takeIf { state.unified != null }, fleetRequestHandled,
        ) { id, dialog, operationId, close ->
            LegacyShiftView(
                state, id, dialog, operationId, busy, close, updateLegacy, deleteShift, saveExpense, saveDraft, error,
                correctEnergy, payMaintenance, correctInsurance, applyShiftUpdates, applyAssignment, saveIncome, saveCategory,
            )
        }
        // The return keeps the branches exclusive within one composition.
        return
    }
    // Setup runs only when both are empty. A store with shifts but no config goes to
    // LegacyProductApp, whose first branch shows the config form.
    if (state.config == null && state.shifts.isEmpty()) {
        FirstSetup(state, busy, saveDraft, saveDaySettings, error)
        return
    }
    LegacyProductApp(
        state, busy, visible, saveSettings, start, update, error, updater, saveDraft, saveExpense, readNotice, saveOutside, receiveOutside, applyOutside, deleteShift, radar,
        applyShiftUpdates, correctEnergy, recordMaintenance, payMaintenance, correctInsurance, applyAssignment, saveIncome, saveCategory,
    )
}

// First start: the car, then its costs and terms; saving them creates the day book.
@Composable
private fun FirstSetup(
    state: ProductSnapshot,
    busy: Boolean,
    saveDraft: (String, String?) -> Unit,
    saveDaySettings: (DriverConfig, DayTerms, () -> Unit) -> Unit,
    error: (String) -> Unit,
) {
    // Holds the encoded car config between the two steps. It is seeded from the "setup-car" draft,
    // so a restarted app resumes at the costs step.
    var car by rememberSaveable { mutableStateOf(state.drafts["setup-car"]) }
    // The local val allows the smart cast in the branch below.
    val edited = car
    // Step one has a no-op cancel. Saving encodes the config, keeps it in memory and writes it to
    // the "setup-car" draft in the same click.
    if (edited == null) ConfigForm(null, busy, {}, { car = ProductCodec.encodeConfig(it); saveDraft("setup-car", car) }, error, state.drafts["config"], { saveDraft("config", it) })
    else DaySettingsForm(
        ProductCodec.decodeConfig(edited), null, System.currentTimeMillis(), busy, { car = null }, state.drafts["day-settings"],
        { saveDraft("day-settings", it) }, error, state.categories,
    ) { config, terms -> saveDaySettings(config, terms) { saveDraft("setup-car", null) } }
}

// A shift of the legacy store inside the day book, with the dialog that the day book asked for;
// the legacy shift screens open an operation of a shift through it too.
@Composable
private fun LegacyShiftView(
    state: ProductSnapshot,
    id: String,
    dialog: String?,
    operationId: String?,
    busy: Boolean,
    close: () -> Unit,
    updateLegacy: (Shift, () -> Unit) -> Unit,
    deleteShift: (Shift, () -> Unit) -> Unit,
    saveExpense: (String, Expense, String, () -> Unit) -> Unit,
    saveDraft: (String, String?) -> Unit,
    error: (String) -> Unit,
    correctEnergy: (EnergyCorrection, String, () -> Unit) -> Unit,
    payMaintenance: (MaintenancePreview, String, () -> Unit) -> Unit,
    correctInsurance: (InsurancePreview, () -> Unit) -> Unit,
    applyShiftUpdates: (ShiftUpdatesPreview, () -> Unit) -> Unit,
    applyAssignment: (AssignmentPreview, String, () -> Unit) -> Unit,
    saveIncome: (String, ManualIncome?, String, String, () -> Unit) -> Unit,
    saveCategory: (ExpenseCategory, ExpenseCategory?, String?, () -> Unit) -> Unit,
) {
    // The legacy snapshot, when there is one, is the source for every lookup and preview here,
    // while drafts and categories also come from it.
    val source = state.legacy ?: state
    // A shift that is no longer in the source, for example one just deleted, closes the view and
    // draws nothing.
    val shift = source.shifts.firstOrNull { it.id == id } ?: return close()
    val now = System.currentTimeMillis()
    val modifier = Modifier.fillMaxSize().safeDrawingPadding()
    // One draft per shift and operation. With no operation the key ends in a colon, for example
    // "legacy-expense:s1:".
    val key = "legacy-expense:${shift.id}:${operationId.orEmpty()}"
    // Expenses are addressed by their bare id and manual incomes by "income:" plus their id, as
    // the next line matches.
    val expense = shift.expenses.firstOrNull { it.id == operationId }
    val income = shift.incomes.firstOrNull { "income:${it.id}" == operationId }
    // Fuel, charging and "ТО" payments change the figures of other shifts too: they are edited in
    // the expense form, and a change shows its preview before it is saved.
    val payment = expense?.energy != null || expense?.category == "ТО"
    // Once set by the operation form's kind switch, this overrides the screen chosen from the
    // dialog.
    var form by rememberSaveable { mutableStateOf<String?>(null) }
    // The previews are held in plain remember, and each is cleared by its dialog's dismiss.
    var energy by remember { mutableStateOf<EnergyCorrection?>(null) }
    var maintenance by remember { mutableStateOf<MaintenancePreview?>(null) }
    var assigning by rememberSaveable { mutableStateOf(false) }
    // For an energy expense, an edit gives a correction preview and null gives a removal.
    // Otherwise a maintenance preview is built for the edited id. The !! is reached only with
    // edited null, which comes from the delete callback, offered only when payment is true, so the
    // expense exists there.
    fun preview(edited: Expense?) {
        try {
            if (expense?.energy != null) energy = edited?.let { EnergyCorrections.preview(source, shift.id, it, now) } ?: EnergyCorrections.removal(source, shift.id, expense.id, now)
            else maintenance = MaintenanceFund.preview(source, shift.id, edited?.id ?: expense!!.id, edited)
        } catch (e: IllegalArgumentException) {
            // A rejected value is reported, and the preview state stays as it was. Other
            // exceptions are not caught.
            error(e.message ?: "Проверьте значения")
        }
    }
    // Removes by equality whichever of the opened expense and income exists, then saves the shift
    // and closes. A null entry matches no element.
    val remove = { updateLegacy(shift.copy(expenses = shift.expenses.filterNot { it == expense }, incomes = shift.incomes.filterNot { it == income }), close) }
    // The assignment screen replaces the whole view until it is closed.
    if (assigning) return AssignmentScreen(source, busy, { assigning = false }, saveDraft, error, applyAssignment)
    // form decides first. Otherwise a payment forces the "Топливо" branch, which also serves "ТО"
    // payments, "expense" maps to "edit", and any other dialog passes through. For example, dialog
    // "operation" on a fuel expense opens the expense form.
    when (form ?: if (payment) "Топливо" else if (dialog == "expense") "edit" else dialog) {
        "edit-standalone" -> StandaloneEditForm(source, shift, busy, close) { edited -> updateLegacy(edited, close) }
        // A payment, or a new one of the kind ("Топливо", "ТО") the operation form switched to.
        "Топливо", "ТО" -> {
            // A stored draft wins. Without one, a kind switch seeds a new expense with a fresh id,
            // the chosen category and a fuel or electricity kind. An existing payment gets no
            // draft.
            val draft = source.drafts[key] ?: form?.let {
                JSONObject().put("id", UUID.randomUUID().toString()).put("category", it).put("kind", if (shift.config.energyType() == "Электромобиль") "electricity" else "fuel").toString()
            }
            // The existing expense is passed, and delete offered, only for a payment.
            ExpenseForm(expense?.takeIf { payment }, shift.config.energyType(), draft, busy, { saveDraft(key, it) }, close, error, delete = { preview(null) }.takeIf { payment }, categories = source.categories, zone = shift.config.zone) {
                // Payments and any "ТО" expense go through a preview first; other expenses are
                // saved straight away.
                if (payment || it.category == "ТО") preview(it) else saveExpense(shift.id, it, key, close)
            }
            // Confirming a preview saves it under the draft key and closes the view.
            energy?.let { EnergyCorrectionDialog(it, busy, { energy = null }) { correctEnergy(it, key, close) } }
            maintenance?.let { MaintenancePreviewDialog(it, busy, { maintenance = null }) { payMaintenance(it, key, close) } }
        }
        "edit" -> OperationForm(
            shift, expense, income, source.drafts[key], source.categories, busy, { saveDraft(key, it) }, close, { saveExpense(shift.id, it, key, close) },
            { saveIncome(shift.id, it, it.id, key, close) }, remove, { form = it }, { category, done -> saveCategory(category, null, null, done) }, now,
        )
        "operation" -> ManualOperationScreen(expense, income, shift.config.zone, busy, close, { form = "edit" }, remove)
        else -> {
            // With delete and share null, these buttons are hidden. The edit button here only
            // closes the view.
            ShiftDetailsScreen(
                source, shift, now, busy, modifier, close, updateLegacy, null, close, null,
                correctInsurance = correctInsurance, applyUpdates = applyShiftUpdates, assign = { assigning = true }, error = error,
            )
            // The delete dialog is drawn over the details when the day book asked for it.
            if (dialog == "delete-shift") DeleteShiftDialog(shift, busy, close, shift.endedAt != null) { deleteShift(shift, close) }
        }
    }
}

/**
 * The back stack of the shift screens: closes the topmost open screen. [legacyBack] closes the
 * details the day book opened; [showProfileTools] says the profile tools are on screen.
 */
internal fun goBack(
    showProfileTools: Boolean,
    legacyBack: () -> Unit,
    shareResult: MutableState<Boolean>,
    vehicle: MutableState<Boolean>,
    profileTools: MutableState<Boolean>,
    analyticsReturn: MutableState<Boolean>,
    tripId: MutableState<String?>,
    bonusId: MutableState<String?>,
    details: MutableState<String?>,
    noticeTarget: MutableState<String?>,
    inbox: MutableState<Boolean>,
    notifications: MutableState<Boolean>,
    noticeTab: MutableIntState,
    tab: MutableIntState,
    operations: MutableState<Boolean>,
    outsideReturn: MutableState<Boolean>,
    outside: MutableState<Boolean>,
) {
    // The first matching layer wins, so a single press closes exactly one layer. For example, with
    // a trip open over shift details, the first press clears the trip and the second clears the
    // details.
    when {
        shareResult.value -> shareResult.value = false
        tripId.value != null -> tripId.value = null
        bonusId.value != null -> bonusId.value = null
        // Profile tools close only while shown; LegacyProductApp passes the holder's own current
        // value.
        showProfileTools && profileTools.value -> profileTools.value = false
        vehicle.value -> vehicle.value = false
        operations.value -> operations.value = false
        details.value != null -> {
            details.value = null
            // A shift opened from a notice returns to the notices.
            if (noticeTarget.value != null) {
                noticeTarget.value = null
                notifications.value = true
            }
            // legacyBack runs after the details are cleared, including when the notices were
            // reopened.
            legacyBack()
        }
        inbox.value -> inbox.value = false
        notifications.value -> {
            notifications.value = false
            // Closing the notices resets their tab to the first one for the next opening.
            noticeTab.intValue = 0
        }
        outside.value -> {
            outside.value = false
            // The outside screen opened from history returns to history, tab 1.
            if (outsideReturn.value) tab.intValue = 1
            outsideReturn.value = false
        }
        analyticsReturn.value -> {
            analyticsReturn.value = false
            // Analytics opened from the leaders tab returns to that tab, 3.
            tab.intValue = 3
        }
        // On the home tab with nothing open, the press changes nothing, and the handler still
        // consumes it.
        tab.intValue != 0 -> tab.intValue = 0
    }
}

// The shift screens of an install that has shifts but no day book.
@Composable
private fun LegacyProductApp(
    state: ProductSnapshot,
    busy: Boolean,
    visible: Boolean,
    saveSettings: (DriverConfig, () -> Unit) -> Unit,
    start: (Shift, () -> Unit) -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    error: (String) -> Unit,
    updater: () -> Unit,
    saveDraft: (String, String?) -> Unit,
    saveExpense: (String, Expense, String, () -> Unit) -> Unit,
    readNotice: (ProductNotice, () -> Unit) -> Unit,
    saveOutside: (OutsideOperation, OutsideEntry?, String, () -> Unit) -> Unit,
    receiveOutside: (OutsideOperation, () -> Unit) -> Unit,
    applyOutside: (OutsideEntry, () -> Unit) -> Unit,
    deleteShift: (Shift, () -> Unit) -> Unit,
    radar: () -> Unit,
    applyShiftUpdates: (ShiftUpdatesPreview, () -> Unit) -> Unit,
    correctEnergy: (EnergyCorrection, String, () -> Unit) -> Unit,
    recordMaintenance: (Long, () -> Unit) -> Unit,
    payMaintenance: (MaintenancePreview, String, () -> Unit) -> Unit,
    correctInsurance: (InsurancePreview, () -> Unit) -> Unit,
    applyAssignment: (AssignmentPreview, String, () -> Unit) -> Unit,
    saveIncome: (String, ManualIncome?, String, String, () -> Unit) -> Unit,
    saveCategory: (ExpenseCategory, ExpenseCategory?, String?, () -> Unit) -> Unit,
) {
    // These holders are passed by reference so goBack can write them. rememberSaveable keeps the
    // navigation across recreation.
    val shareResult = rememberSaveable { mutableStateOf(false) }
    val vehicle = rememberSaveable { mutableStateOf(false) }
    val profileTools = rememberSaveable { mutableStateOf(false) }
    val analyticsReturn = rememberSaveable { mutableStateOf(false) }
    val tripId = rememberSaveable { mutableStateOf<String?>(null) }
    val bonusId = rememberSaveable { mutableStateOf<String?>(null) }
    val details = rememberSaveable { mutableStateOf<String?>(null) }
    val noticeTarget = rememberSaveable { mutableStateOf<String?>(null) }
    val inbox = rememberSaveable { mutableStateOf(false) }
    val notifications = rememberSaveable { mutableStateOf(false) }
    val noticeTab = rememberSaveable { mutableIntStateOf(0) }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val operations = rememberSaveable { mutableStateOf(false) }
    val outsideReturn = rememberSaveable { mutableStateOf(false) }
    val outside = rememberSaveable { mutableStateOf(false) }
    // Names the open dialog or subscreen, such as "assignment", "service", "operation", "delete"
    // or "edit".
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // The operation id handed to LegacyShiftView when "operation" is open.
    var operation by rememberSaveable { mutableStateOf<String?>(null) }
    // A new object is built on each recomposition, capturing the current profile tools flag. The
    // day book callback is a no-op here.
    val back = ProductAppGoBack(
        profileTools.value, {}, shareResult, vehicle, profileTools, analyticsReturn, tripId, bonusId, details, noticeTarget,
        inbox, notifications, noticeTab, tab, operations, outsideReturn, outside,
    )
    val now = System.currentTimeMillis()
    val config = state.config
    val active = state.shifts.singleOrNull { it.endedAt == null }
    // A missing config falls back to the device zone.
    val zone = config?.zone ?: java.time.ZoneId.systemDefault().id
    val modifier = Modifier.fillMaxSize().safeDrawingPadding()
    val context = LocalContext.current
    BackHandler(onBack = back)
    // An id that matches no stored shift leaves shown null, so the tabs are drawn.
    val shown = state.shifts.firstOrNull { it.id == details.value }
    when {
        // Without a config this branch is the only one reachable. Its cancel resets editing, but
        // the form stays until a config is saved.
        config == null || editing -> ConfigForm(config, busy, { editing = false }, { saveSettings(it) { editing = false } }, error, state.drafts["config"], { saveDraft("config", it) }, true)
        dialog == "assignment" -> AssignmentScreen(state, busy, { dialog = null }, saveDraft, error, applyAssignment)
        // A trip that is no longer in the orders runs back, which clears the trip id.
        tripId.value != null -> state.orders.firstOrNull { it.incoming.id == tripId.value }?.let { IncomingOrderDetails(it.incoming, zone, state, details.value, modifier, back = back) } ?: back()
        // Searches both the accepted and the incoming side of each outside entry for the bonus id.
        bonusId.value != null -> state.outside.firstNotNullOfOrNull { entry -> listOfNotNull(entry.accepted, entry.incoming).firstOrNull { it.id == bonusId.value } }
            ?.let { FleetOperationScreen(it, zone, false, modifier, back = back) } ?: back()
        vehicle.value -> {
            VehicleScreen(state, modifier, back, { editing = true }) { dialog = "service" }
            if (dialog == "service") MaintenanceServiceDialog(state.knownOdometer(), busy, { dialog = null }, error) { recordMaintenance(it) { dialog = null } }
        }
        // A notice naming a stored shift opens it once read; back returns to the notices.
        notifications.value -> NotificationScreen(state, busy, back) { notice ->
            readNotice(notice) { notice.shiftId?.takeIf { id -> state.shifts.any { it.id == id } }?.let { noticeTarget.value = it; details.value = it; notifications.value = false } }
        }
        // Opening a shift from here hides the outside screen and shows the shift's details.
        outside.value -> OutsideScreen(state, now, busy, null, back, { id, _ -> outside.value = false; details.value = id }, error, saveDraft, saveOutside, receiveOutside, applyOutside)
        shareResult.value && shown != null -> ShareScreen(shown, now, modifier, back, error)
        // The operation is drawn through the same view the day book uses. Its close only clears
        // the dialog, leaving the details open.
        shown != null && dialog == "operation" -> LegacyShiftView(
            state, shown.id, dialog, operation, busy, { dialog = null }, update, deleteShift, saveExpense, saveDraft, error,
            correctEnergy, payMaintenance, correctInsurance, applyShiftUpdates, applyAssignment, saveIncome, saveCategory,
        )
        shown != null -> {
            ShiftDetailsScreen(
                state, shown, now, busy, modifier, back, update, { dialog = "delete" }, { dialog = "edit" }, { shareResult.value = true },
                { operation = it; dialog = "operation" }, correctInsurance, applyShiftUpdates, { dialog = "assignment" }, error,
                trip = { tripId.value = it }, bonus = { bonusId.value = it },
            )
            // These dialogs draw over the details. A confirmed delete also clears the details,
            // returning to the tabs.
            when (dialog) {
                "delete" -> DeleteShiftDialog(shown, busy, { dialog = null }, false) { deleteShift(shown) { dialog = null; details.value = null } }
                "edit" -> StandaloneEditForm(state, shown, busy, { dialog = null }) { edited -> update(edited) { dialog = null } }
            }
        }
        else -> Scaffold(
            bottomBar = { DayBottomBar(tab.intValue, null) { tab.intValue = it } },
            containerColor = background,
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { padding ->
            val content = Modifier.fillMaxSize().padding(padding)
            // Tabs: 1 history, 2 analytics, 3 leaders, 4 profile; 0 and any other value show the
            // shift home.
            when (tab.intValue) {
                1 -> HistoryScreen(state, now, busy, content, open = { details.value = it }, analytics = { tab.intValue = 2 }, outside = { outsideReturn.value = true; outside.value = true }, updates = { dialog = "assignment" }, profile = { tab.intValue = 4 }, start = { tab.intValue = 0 })
                2 -> AnalyticsScreen(state, now, content) { tab.intValue = 4 }
                3 -> LeadersScreen(content, { tab.intValue = 4 }, { analyticsReturn.value = true; tab.intValue = 2 })
                4 -> ProfileScreen(state, content, back = back, car = { vehicle.value = true }, tools = { openConsole(context) }, updater = updater, notifications = { notifications.value = true }, openActive = { tab.intValue = 0 }, busy = busy)
                else -> LegacyShiftHome(state, active, now, busy, content, radar, start, update, { details.value = it }, { tab.intValue = 4 })
            }
        }
    }
}

// The legacy shift home: start a shift, or the open one with pause, resume and finish.
@Composable
private fun LegacyShiftHome(
    state: ProductSnapshot,
    active: Shift?,
    now: Long,
    busy: Boolean,
    modifier: Modifier,
    radar: () -> Unit,
    start: (Shift, () -> Unit) -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    open: (String) -> Unit,
    profile: () -> Unit,
) {
    val config = requireNotNull(state.config)
    var starting by rememberSaveable { mutableStateOf(false) }
    var finishing by rememberSaveable { mutableStateOf(false) }
    androidx.compose.foundation.layout.Column(modifier) {
        ScreenHeader("Смена", null, profile)
        OriginalCard(Modifier.padding(androidx.compose.ui.unit.Dp(16f))) {
            if (active == null) AzimuthButton("Начать смену", { starting = true }, enabled = !busy)
            else {
                HeroAmount(compactDuration(active.workMillis(now)), true)
                PauseButton(active, busy, update)
                // Finishing is offered only after a pause.
                if (active.paused) AzimuthButton("Завершить", { finishing = true }, enabled = !busy)
                AzimuthButton("Детали смены", { open(active.id) }, enabled = !busy, outline = true, leadingIcon = null)
            }
            AzimuthButton("Радар", radar, outline = true, leadingIcon = R.drawable.az_design_radar)
        }
    }
    // The new shift takes a random id, the click time and the odometer entered in the dialog.
    if (starting) StartDialog(state.knownOdometer(), config, now, busy, { starting = false }) { odometer ->
        start(Shift.start(java.util.UUID.randomUUID().toString(), System.currentTimeMillis(), odometer, config)) { starting = false }
    }
    // A null rent keeps the shift's own rent, and the insurance entry is converted with kopecks.
    // The dialog's fourth value is ignored.
    if (finishing && active != null) FinishDialog(active, busy, { finishing = false }) { odometer, rent, insurance, _ ->
        update(active.finish(System.currentTimeMillis(), odometer, rent ?: active.rent, kopecks(insurance))) { finishing = false }
    }
}
