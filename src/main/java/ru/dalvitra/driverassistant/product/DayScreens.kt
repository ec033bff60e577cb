/*
 * Runs the driver's day screen in Compose. `DayProductApp` keeps its navigation state in saveable
 * variables and draws one destination per composition, checked in this order: legacy shift
 * details, order details, fleet operation details, a full-screen route, or else the scaffolded
 * content with any overlay route drawn on top. Edits go out through the caller's save callbacks,
 * and their completion lambdas reset the navigation state. A one-second clock loop drives the
 * computed day totals and the unified shift prompt. `DayResultCard`, `DayRow` and `DayWorkMetrics`
 * are display pieces for a single day's `DayEarnings`.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Day screen: picks the full-screen route, wires back handling and fleet requests,
// and draws the scaffold with the route overlays above it.
@Composable
internal fun DayProductApp(
    state: ProductSnapshot,
    busy: Boolean,
    visible: Boolean,
    insert: (Shift, () -> Unit) -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    saveConfig: (DriverConfig, DayTerms, () -> Unit) -> Unit,
    saveRecord: (DayRecord?, DayRecord, () -> Unit) -> Unit,
    saveReview: (DayBook, DayMileage, List<DayRecord>, () -> Unit) -> Unit,
    saveDraft: (String, String?) -> Unit,
    saveCategory: (ExpenseCategory, ExpenseCategory?, String?, () -> Unit) -> Unit,
    deleteShift: ((Shift, () -> Unit) -> Unit)?,
    saveTaxStatus: (String, () -> Unit) -> Unit,
    readNotice: (ProductNotice, () -> Unit) -> Unit,
    updater: () -> Unit,
    radar: () -> Unit,
    error: (String) -> Unit,
    complete: (DayCompletion, () -> Unit) -> Unit = { _, _ -> },
    fleetRequest: Pair<String, String>? = null,
    fleetRequestHandled: () -> Unit = {},
    legacyDetails: @Composable (String, String?, String?, () -> Unit) -> Unit = { _, _, _, _ -> },
) {
    // Read only to pick the wording of the delete-income dialog, depending on whether
    // `forDay(date)` returns a value.
    val ui = unifiedIncomeUi()
    // `requireNotNull` throws `IllegalArgumentException` when the snapshot has no day book or
    // config, so callers must only show this screen once both are loaded.
    val book = requireNotNull(state.dayBook)
    val config = requireNotNull(state.config)
    // Keyed on `state`, so every new snapshot restarts the tick from the current time rather than
    // keeping the old sample.
    var clockTick by remember(state) { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the clock every second while the screen is visible.
    LaunchedEffect(visible, state) {
        // `visible` is captured at launch; the effect is relaunched when it changes, so the old
        // loop is cancelled and an invisible screen never ticks.
        while (visible) {
            val sampledAt = System.currentTimeMillis()
            if (state.unified != null) {
                // The pending-interaction check runs on the Default dispatcher before the new tick
                // is published.
                withContext(Dispatchers.Default) { UnifiedInteraction.pending(state.unified, sampledAt) }
            }
            // Publishing the sample recomposes the screen, and `now`, `today` and `days` follow
            // from it.
            clockTick = sampledAt
            delay(1_000)
        }
    }
    val now = clockTick
    val today = OutsideOperations.today(now, book.zone)
    // Tab 0 is the home tab; the back handler returns tab 4 to 0.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var selectedDay by rememberSaveable { mutableStateOf<String?>(null) }
    var route by rememberSaveable { mutableStateOf<String?>(null) }
    var shiftId by rememberSaveable { mutableStateOf<String?>(null) }
    var operationId by rememberSaveable { mutableStateOf<String?>(null) }
    var operations by rememberSaveable { mutableStateOf(false) }
    var operationsDay by rememberSaveable { mutableStateOf<String?>(null) }
    var banner by rememberSaveable { mutableStateOf<String?>(null) }
    var detailShiftId by rememberSaveable { mutableStateOf<String?>(null) }
    var resultDay by rememberSaveable { mutableStateOf<String?>(null) }
    var resultShiftId by rememberSaveable { mutableStateOf<String?>(null) }
    var shareDay by rememberSaveable { mutableStateOf<String?>(null) }
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    var orderId by rememberSaveable { mutableStateOf<String?>(null) }
    var fleetOperationId by rememberSaveable { mutableStateOf<String?>(null) }
    var configDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var dailyCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed when the snapshot changes or when the whole second changes, so `now` values of
    // 12_345 and 12_999 both key on 12 and reuse the result.
    val days = remember(state, now / 1_000) { DayAccounting.calculate(state, now) }

    // Clears only the route layer and leaves `shiftId` alone; callers that must forget the shift
    // clear it themselves.
    fun close() {
        route = null
        shareDay = null
        operationId = null
    }

    fun closeOperations() {
        operations = false
        selectedDay = null
        operationsDay = null
    }

    fun closeResult() {
        resultDay = null
        resultShiftId = null
    }

    // Drops the action while a save is running, and reports exceptions the action throws
    // synchronously through `error`, using the message or else `toString()`. Failures reported
    // later through callbacks are not caught here.
    fun attempt(action: () -> Unit) {
        if (busy) return
        runCatching(action).onFailure { error(it.message ?: it.toString()) }
    }

    // Days are saved as ISO strings and parsed back; no selection means today.
    val date = selectedDay?.let { LocalDate.parse(it) } ?: today
    // `singleOrNull` yields null when two or more shifts are open, so the screen then acts as if
    // no shift is active.
    val active = state.shifts.singleOrNull { it.endedAt == null }
    // An explicitly chosen shift wins over the active one.
    val current = state.shifts.firstOrNull { it.id == shiftId } ?: active
    val detailShift = state.shifts.firstOrNull { it.id == detailShiftId }

    // Remembers the day of a just finished shift so its result can be shown.
    LaunchedEffect(resultShiftId, state.shifts) {
        // Fills `resultDay` only while it is empty, so a later snapshot cannot move a result that
        // is already shown. Completion sets `resultDay` to null and sets `resultShiftId`, and this
        // effect then derives the day from the shift's end time.
        if (resultDay == null) {
            state.shifts.firstOrNull { it.id == resultShiftId }?.endedAt?.let { endedAt ->
                resultDay = OutsideOperations.today(endedAt, book.zone).toString()
            }
        }
    }

    // Enabled only while some layer is open, so back otherwise leaves the screen. The `when` order
    // decides which layer closes first: route, menu, operations, shift details, result, selected
    // day, and finally tab 4 returns to tab 0.
    BackHandler(
        route != null || selectedDay != null || operations || menuOpen ||
            detailShiftId != null || resultDay != null || tab == 4,
    ) {
        when {
            route != null -> close()
            menuOpen -> menuOpen = false
            operations -> closeOperations()
            detailShiftId != null -> detailShiftId = null
            resultDay != null -> closeResult()
            selectedDay != null -> selectedDay = null
            else -> tab = 0
        }
    }

    // Shifts that still live in the legacy store are shown by the legacy screens.
    val legacyId = (
        detailShiftId
            ?: shiftId.takeIf { route in listOf("operation", "operation-card", "edit-work", "delete-work") }
        )?.takeIf { id -> state.legacy?.shifts?.any { it.id == id } == true }
    // A shift id is handed over only when the legacy store holds a shift with that id. Route names
    // are mapped to the legacy screen's names, for example "operation" becomes "expense". The
    // `return` keeps every other layer from drawing.
    if (legacyId != null) {
        legacyDetails(
            legacyId,
            when (route) {
                "edit-work" -> "edit-standalone"
                "operation-card" -> "operation"
                "delete-work" -> "delete-shift"
                "operation" -> "expense"
                else -> null
            },
            operationId,
        ) {
            // The legacy screen's close clears every id it could have been opened with, so the
            // same shift is not sent back to it on the next composition.
            detailShiftId = null
            shiftId = null
            route = null
            operationId = null
        }
        return
    }

    // The hint is looked up only when the screen is visible and idle with no route open, so no
    // prompt covers a form.
    val hint = if (visible && !busy && route == null) UnifiedInteraction.pending(state.unified, now) else null
    val unifiedControl = LocalUnifiedControl.current
    val session = LocalPilotSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keys include the hint id, so a request that arrives before its hint is checked again
    // once the hint appears.
    LaunchedEffect(fleetRequest, state.unified, visible, busy, route, hint?.id("id")) {
        val request = fleetRequest ?: return@LaunchedEffect
        // While the screen is hidden, busy or showing a route, the request is left unhandled and
        // is retried when one of the keys changes.
        if (visible && !busy && route == null) {
            // The request acts only if its first element matches the current hint id; a mismatched
            // request is still marked handled and dropped.
            if (hint != null && hint.id("id") == request.first) {
                when (request.second) {
                    "start" -> route = "start"
                    "resume" -> {
                        val resume = unifiedControl.hint
                        if (resume != null) {
                            resume(hint.id("id"), "resume")
                        } else {
                            // Without a resume control, the active shift is resumed directly with
                            // the current time, and the completion callback does nothing.
                            active?.let { update(it.resume(System.currentTimeMillis())) {} }
                        }
                    }
                    "finish" -> {
                        shiftId = active?.id
                        route = "finish"
                    }
                }
            }
            // Called whether or not the request matched, so each request is consumed at most once.
            fleetRequestHandled()
        }
    }
    // The prompt's dismiss and resume calls go through `LocalUnifiedControl`. "finish" opens the
    // finish form for the active shift, and any other action name is used directly as the next
    // route.
    if (hint != null) {
        UnifiedShiftPrompt(
            requireNotNull(state.unified),
            hint,
            config.zone,
            { unifiedControl.dismiss(hint.id("id")) },
        ) { action ->
            when (action) {
                "finish" -> {
                    shiftId = active?.id
                    route = "finish"
                }
                // The prompt confirms a stop hint with "pause"; it goes the same way as resume.
                "resume", "pause" -> {
                    val resume = unifiedControl.hint
                    if (resume != null) {
                        resume(hint.id("id"), action)
                    } else if (active != null) {
                        val at = System.currentTimeMillis()
                        // Without a resume control, the active shift is paused or resumed in place
                        // at the current time, guarded by `attempt`.
                        attempt { update(if (action == "pause") active.pause(at) else active.resume(at)) {} }
                    }
                }
                else -> route = action
            }
        }
    }

    // The legacy store is used when it holds an order or a trip with this id; otherwise the
    // current snapshot is used.
    orderId?.let { id ->
        val legacy = state.legacy?.takeIf { legacy ->
            legacy.orders.any { it.incoming.id == id } ||
                legacy.shifts.any { shift -> shift.trips.any { it.id == id } }
        }
        val source = legacy ?: state
        val entry = source.orders.singleOrNull { it.incoming.id == id }
        val tripShift = source.shifts.singleOrNull { shift -> shift.trips.any { it.id == id } }
        // For legacy data the accepted order is preferred, then a trip converted to an order, then
        // the incoming order. The current store only uses the incoming order.
        val accepted = if (legacy != null) {
            entry?.accepted
                ?: tripShift?.trips?.singleOrNull { it.id == id }?.let { IncomingOrder.fromTrip(it) }
                ?: entry?.incoming
        } else {
            entry?.incoming
        }
        val order = accepted?.let { source.financialOrder(it) }
        // When no order resolves, `orderId` stays set and the screen falls through to the
        // remaining layers.
        if (order != null) {
            IncomingOrderDetails(
                order,
                book.zone,
                source,
                entry?.shiftId ?: tripShift?.id,
                Modifier.fillMaxSize(),
            ) { orderId = null }
            return
        }
    }

    // Fleet operations use the same store choice as orders, matching either an outside operation
    // or a shift bonus by id.
    fleetOperationId?.let { id ->
        val legacy = state.legacy?.takeIf { legacy ->
            legacy.outside.any { it.incoming.id == id } ||
                legacy.shifts.any { shift -> shift.bonuses.any { it.id == id } }
        }
        val source = legacy ?: state
        val entry = source.outside.singleOrNull { it.incoming.id == id }
        // If no outside entry resolves, a bonus from any shift with this id is used, provided
        // exactly one matches.
        val accepted = (if (legacy != null) entry?.accepted else entry?.incoming)
            ?: source.shifts.flatMap { it.bonuses }.singleOrNull { it.id == id }
        val operation = accepted?.let { source.financialOperation(it) }
        if (operation != null) {
            val unified = source.unified
            // An operation tied to an order is dated by that order's completion time, from the
            // accepted version in legacy data and the incoming one otherwise; all other operations
            // use their own accrual time.
            val accruedAt = if (operation.orderId != null) {
                source.orders.singleOrNull { it.incoming.id == operation.orderId }
                    ?.let { if (legacy != null) it.accepted else it.incoming }
                    ?.completedAt
            } else {
                operation.accruedAt
            }
            FleetOperationScreen(
                operation,
                book.zone,
                unified != null && UnifiedPresentation.operationTaxExcluded(unified, id),
                Modifier.fillMaxSize().safeDrawingPadding(),
                accruedAt,
            ) { fleetOperationId = null }
            return
        }
    }

    // Each of these routes replaces the whole screen and returns before the scaffold is drawn.
    when (route) {
        "car" -> {
            // The form starts from the stored config with the latest known odometer and the energy
            // prices in effect now.
            ConfigForm(
                config.copy(odometer = state.knownOdometer(), energyPrices = state.pricesAt(now, config)),
                busy,
                ::close,
                {
                    // The car form does not save. It encodes its result into `configDraft` and
                    // moves on to settings, which decodes it and saves it together with the day
                    // terms.
                    configDraft = ProductCodec.encodeConfig(it)
                    route = "settings"
                },
                error,
                state.drafts["config"],
                { saveDraft("config", it) },
                true,
            )
            return
        }
        "settings" -> {
            // Without a pending car draft, settings edit the stored config.
            val settingsConfig = configDraft?.let { ProductCodec.decodeConfig(it) } ?: config
            DaySettingsForm(
                settingsConfig,
                book,
                now,
                busy,
                ::close,
                state.drafts["day-settings"],
                { saveDraft("day-settings", it) },
                error,
                state.categories,
                if (state.unified?.version == 11) {
                    { id: String ->
                        dailyCategoryId = id
                        route = "daily-category"
                    }
                } else {
                    null
                },
            ) { newConfig, terms ->
                saveConfig(newConfig, terms) {
                    // The car draft is dropped only after the save confirms, so a failed save can
                    // still be retried from settings.
                    configDraft = null
                    close()
                }
            }
            return
        }
        "daily-category" -> {
            CategorySettings(
                state,
                busy,
                {
                    // Leaving the category screen returns to settings with the car draft kept.
                    dailyCategoryId = null
                    route = "settings"
                },
                saveDraft,
                saveCategory,
                dailyCategoryId,
                true,
            )
            return
        }
        "notifications" -> {
            NotificationScreen(state, busy, ::close) { notice -> readNotice(notice) { close() } }
            return
        }
        "permissions" -> {
            PermissionsScreen(::close)
            return
        }
        "categories" -> {
            CategorySettings(state, busy, ::close, saveDraft, saveCategory)
            return
        }
        "share" -> {
            // The share screen uses the day it was opened for, or else the selected or current
            // day.
            val shareDate = shareDay?.let { LocalDate.parse(it) } ?: date
            // A day with no computed earnings is shared as an empty `DayEarnings` with no work and
            // blank costs.
            val earnings = days.firstOrNull { it.day == shareDate }
                ?: DayEarnings(shareDate, emptyList(), null, null, DayCosts(shareDate))
            DayShareScreen(earnings, Modifier.fillMaxSize().safeDrawingPadding(), ::close, error)
            return
        }
    }

    // The bottom bar is hidden while a selected day, operations list, menu, shift details or
    // result is open.
    Scaffold(
        bottomBar = {
            if (selectedDay == null && !operations && !menuOpen && detailShiftId == null && resultDay == null) {
                DayBottomBar(tab, banner) { tab = it }
            }
        },
        containerColor = background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        DayProductContent(
            padding = padding,
            state = state,
            book = book,
            ui = ui,
            days = days,
            date = date,
            now = now,
            busy = busy,
            tab = tab,
            active = active,
            detailShift = detailShift,
            selectedDay = selectedDay,
            operations = operations,
            operationsDay = operationsDay,
            menuOpen = menuOpen,
            resultDay = resultDay,
            resultShiftId = resultShiftId,
            banner = banner,
            updater = updater,
            radar = radar,
            saveTaxStatus = saveTaxStatus,
            update = update,
            deleteShift = deleteShift,
            error = error,
            selectTab = { tab = it },
            selectDay = { selectedDay = it },
            openOperations = { day ->
                operations = true
                operationsDay = day
            },
            closeOperations = ::closeOperations,
            toggleMenu = { menuOpen = it },
            openRoute = { next, id ->
                shiftId = id
                route = next
            },
            openOperation = { next, id ->
                operationId = id
                route = next
            },
            openOrder = { orderId = it },
            openFleetOperation = { fleetOperationId = it },
            openShift = { detailShiftId = it },
            share = { day ->
                shareDay = day
                route = "share"
            },
            closeResult = ::closeResult,
            dismissBanner = { banner = null },
        )
    }

    // These routes are drawn after the scaffold, so they appear as forms or dialogs over the day
    // content.
    when (route) {
        "income" -> {
            val record = book.records.singleOrNull { it.day == date }
            // The last argument is false when a shift is active and started on or before `date` in
            // the book's zone. The draft key holds the ISO date, so each day keeps its own unsaved
            // income.
            DayIncomeForm(
                record,
                date,
                busy,
                ::close,
                state.drafts["day-income:$date"],
                { saveDraft("day-income:$date", it) },
                error,
                !(active != null && OutsideOperations.today(active.startedAt, book.zone) <= date),
            ) { old, new ->
                saveRecord(old, new) {
                    saveDraft("day-income:$date", null)
                    close()
                }
            }
        }
        "start" -> StartDialog(state.knownOdometer(), config, now, busy, ::close, state.unified == null) { odometer ->
            // The mode is read from the fleet store whose connectivity the start is checked against.
            scope.launch {
                // The shift is standalone unless the fleet store reports `connected` as exactly
                // true, so null counts as standalone. The read runs on the IO dispatcher.
                val standalone = withContext(Dispatchers.IO) { loadFleetShiftState(context, session) }.connected != true
                // `busy` is checked again here, after the fleet read, not when the dialog was
                // confirmed.
                attempt {
                    // Each new shift gets a random UUID and starts at the current time with the
                    // entered odometer.
                    insert(Shift.start(UUID.randomUUID().toString(), System.currentTimeMillis(), odometer, config).copy(standalone = standalone)) {
                        selectedDay = null
                        close()
                    }
                }
            }
        }
        "finish" -> current?.let { shift ->
            DayCompletionForm(
                state,
                shift,
                now,
                busy,
                ::close,
                error,
                state.drafts["finish:${shift.id}"],
                { saveDraft("finish:${shift.id}", it) },
            ) { completion ->
                complete(completion) {
                    // Clearing the other layers and setting only `resultShiftId` lets the result
                    // effect derive `resultDay` from the finished shift's end time.
                    shiftId = null
                    selectedDay = null
                    detailShiftId = null
                    resultDay = null
                    resultShiftId = shift.id
                    close()
                }
            }
        }
        "delete-income" -> AlertDialog(
            onDismissRequest = ::close,
            confirmButton = {
                TextButton(
                    onClick = {
                        val record = book.records.firstOrNull { it.day == date }
                        if (record != null) {
                            // The record is kept with its income set to null, so the work and
                            // costs stored in it stay as they are.
                            saveRecord(record, record.copy(income = null)) {
                                saveDraft("day-income:$date", null)
                                close()
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = ::close, enabled = !busy) { Text("Отмена") }
            },
            title = {
                Text(if (ui?.forDay(date) != null) "Удалить ручной доход?" else "Удалить доход за день?")
            },
            text = {
                Text(
                    if (ui?.forDay(date) != null) {
                        "Ручная сумма станет неизвестной. Доход парка, работа и расходы сохранятся."
                    } else {
                        "Доход станет неизвестным. Работа и расходы сохранятся."
                    },
                )
            },
        )
        "operation-card" -> current?.let { shift ->
            val expense = shift.expenses.singleOrNull { it.id == operationId }
            // One id field covers both kinds of entry: incomes are matched with an "income:"
            // prefix and expenses by their bare id.
            val income = shift.incomes.singleOrNull { "income:${it.id}" == operationId }
            if (expense != null || income != null) {
                // Editing switches to the "operation" route and keeps `operationId`. Deleting
                // removes the entries that are equal to the shown ones.
                ManualOperationScreen(expense, income, book.zone, busy, ::close, { route = "operation" }) {
                    attempt {
                        update(
                            shift.copy(
                                expenses = shift.expenses.filterNot { it == expense },
                                incomes = shift.incomes.filterNot { it == income },
                            ),
                        ) { close() }
                    }
                }
            }
        }
        "edit-work" -> current?.let { shift ->
            StandaloneEditForm(state, shift, busy, ::close) { edited ->
                attempt { update(edited) { close() } }
            }
        }
        "delete-work" -> current?.let { shift ->
            DeleteShiftDialog(shift, busy, ::close, true) {
                // When `deleteShift` is null, confirming does nothing and the dialog stays open.
                deleteShift?.invoke(shift) {
                    detailShiftId = null
                    selectedDay = null
                    resultDay = null
                    resultShiftId = null
                    close()
                }
            }
        }
        "energy", "operation", "service" -> current?.let { shift ->
            val key = "day-operation:$route:${operationId ?: date.toString()}"
            // The default time comes from the shown date in the book's zone and the current clock.
            val defaultAt = dayOperationDefaultAt(date, book.zone, System.currentTimeMillis())
            val expense = shift.expenses.singleOrNull { it.id == operationId }
            val income = shift.incomes.singleOrNull { "income:${it.id}" == operationId }

            fun saveExpense(value: Expense) {
                attempt {
                    // A save removes any expense with the same id and then appends the new value,
                    // so an edited expense moves to the end of the list.
                    update(shift.copy(expenses = shift.expenses.filterNot { it.id == value.id } + value)) {
                        saveDraft(key, null)
                        close()
                    }
                }
            }

            // Under "operation", an expense with energy data or the "ТО" category still opens the
            // expense form instead of the generic one.
            if (route == "operation" && expense?.energy == null && expense?.category != "ТО") {
                OperationForm(
                    shift,
                    expense,
                    income,
                    state.drafts[key],
                    state.categories,
                    busy,
                    { saveDraft(key, it) },
                    ::close,
                    ::saveExpense,
                    { value ->
                        attempt {
                            update(shift.copy(incomes = shift.incomes.filterNot { it.id == value.id } + value)) {
                                saveDraft(key, null)
                                close()
                            }
                        }
                    },
                    {
                        attempt {
                            update(
                                shift.copy(
                                    expenses = shift.expenses.filterNot { it == expense },
                                    incomes = shift.incomes.filterNot { it == income },
                                ),
                            ) {
                                saveDraft(key, null)
                                close()
                            }
                        }
                    },
                    { kind ->
                        saveDraft(key, null)
                        // Choosing a kind clears the generic draft and switches to the service or
                        // energy route, which then builds its own draft.
                        route = if (kind == "ТО") "service" else "energy"
                    },
                    { category, done -> saveCategory(category, null, null, done) },
                    defaultAt,
                )
            } else {
                // A new energy or service expense starts from a prepared draft.
                val draft = state.drafts[key]
                    ?: if (expense != null) {
                        null
                    } else {
                        JSONObject()
                            .put("id", UUID.randomUUID().toString())
                            .put("category", if (route == "service") "ТО" else "Топливо")
                            .put("kind", if (config.engine == "Электромобиль") "electricity" else "fuel")
                            .put("recordedAt", defaultAt)
                            .toString()
                    }
                // Deleting is offered only for an existing expense.
                ExpenseForm(
                    expense,
                    config.energyType(),
                    draft,
                    busy,
                    { saveDraft(key, it) },
                    ::close,
                    error,
                    delete = expense?.let { removed ->
                        {
                            update(shift.copy(expenses = shift.expenses.filterNot { it.id == removed.id })) {
                                close()
                            }
                        }
                    },
                    categories = state.categories,
                    knownOdometer = state.knownOdometer(),
                    maintenanceInterval = config.maintenanceIntervalKm,
                    zone = book.zone,
                    chooseCategory = {
                        saveDraft(key, null)
                        route = "operation"
                    },
                    save = ::saveExpense,
                )
            }
        }
    }
}

/**
 * Shows the day's net amount, or a dash when it is unknown. The amount is drawn in the negative
 * color when `signum()` is -1. The card also shows the status text, income after commissions and
 * day costs, plus an extra-income row only when that amount is nonzero.
 */
@Composable
fun DayResultCard(day: DayEarnings) {
        OriginalCard(Modifier.testTag("day-result")) {
            HeroAmount(day.net?.let(::money) ?: "—", size = 40f, color = if (day.net?.signum() == -1) negative else Color.White)
            Text(dayStatus(day), color = accent, modifier = Modifier.testTag("day-status"))
            HorizontalDivider(color = muted.copy(alpha = 0.2f))
            DayRow("Доход после комиссий", day.incomeAfterCommissions?.let(::money) ?: "—")
            if (day.dated.additionalIncome.signum() != 0) DayRow("Дополнительные доходы", money(day.dated.additionalIncome))
            DayRow("Расходы дня", money(day.costs))
        }
    }

/**
 * Lays out a label and a value as two equal-weight columns, with the value right-aligned and bold.
 */
@Composable
fun DayRow(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f))
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }

/**
 * Shows work time and work mileage side by side. `IntrinsicSize.Min` together with `fillMaxHeight`
 * makes both cards as tall as the taller one.
 */
@Composable
fun DayWorkMetrics(day: DayEarnings) =
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OriginalCard(Modifier.weight(1f).fillMaxHeight()) {
            Text("Рабочее время", color = muted)
            Text(compactDuration(day.workMillis), fontWeight = FontWeight.SemiBold)
        }
        OriginalCard(Modifier.weight(1f).fillMaxHeight()) {
            // The mileage is marked as an estimate when any work entry's mileage comes from a time
            // estimate or an API estimate.
            val estimated = day.work.any {
                it.mileageSource == DayMileageSource.TIME_ESTIMATE ||
                    it.mileageSource == DayMileageSource.API_ESTIMATE
            }
            Text("Рабочий пробег${if (estimated) " · оценка" else ""}", color = muted)
            // A dash is shown when the day has no known distance.
            Text(day.knownMeters?.let(::dayKm) ?: "—", fontWeight = FontWeight.SemiBold)
        }
    }
