/*
 * Drives a multi-step Compose flow that attaches orders without a shift to an existing or newly
 * created shift, or edits the parameters of a shift that is already closed. All form input lives
 * in one JSON draft string that is kept in saveable state and mirrored out through saveDraft under
 * a per-mode key. The step value moves from "select" (tick orders) to "choose" (pick a shift) to
 * "edit" (adjust times, pauses, odometers, rent and insurance). Both assignment paths end in
 * submit, which builds a preview through OrderAssignment and passes it to the caller's apply
 * callback. The two top-level helpers convert epoch milliseconds to and from the fixed text form
 * kept in the draft.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID

/**
 * Strict resolution rejects impossible dates such as 2023-02-30 instead of adjusting them; the
 * pattern uses uuuu because under STRICT a yyyy (year-of-era) field with no era would not resolve.
 */
private val AssignmentTime: DateTimeFormatter = DateTimeFormatter
    .ofPattern("uuuu-MM-dd HH:mm:ss.SSS")
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Renders epoch milliseconds as wall-clock time in the named zone using the fixed draft format,
 * e.g. 0 in zone "UTC" gives "1970-01-01 00:00:00.000"; ZoneId.of throws if the zone id is
 * unknown.
 */
internal fun assignmentTime(time: Long, zone: String): String =
    AssignmentTime.format(Instant.ofEpochMilli(time).atZone(ZoneId.of(zone)))

/**
 * Inverse of assignmentTime: it reads draft text as local time in the zone and returns epoch
 * milliseconds, reporting every user-facing problem as IllegalArgumentException so callers can
 * show the message.
 */
internal fun assignmentParse(text: String, zone: String): Long {
    val localTime = try {
        // Any parse failure, including text that is well formed but names an impossible date under
        // strict resolution, is replaced by a message that shows the expected format.
        LocalDateTime.parse(text, AssignmentTime)
    } catch (_: Exception) {
        throw IllegalArgumentException("Введите дату в формате ГГГГ-ММ-ДД ЧЧ:ММ:СС.ммм")
    }
    // The zone rules list zero offsets for a local time skipped by a forward clock change and two
    // for a time repeated by a backward change.
    val valid = ZoneId.of(zone).rules.getValidOffsets(localTime)
    // Only an unambiguous local time is accepted, so a time in a gap or an overlap fails here
    // rather than being silently shifted to one of the offsets.
    require(valid.size == 1) { "Время неоднозначно или не существует в этом часовом поясе" }
    return localTime.toInstant(valid.single()).toEpochMilli()
}

/**
 * Screen for assigning orders to shifts or editing a closed shift; every change is reported
 * through callbacks (saveDraft, error, apply, back) and nothing is written to state directly.
 */
@Composable
internal fun AssignmentScreen(
    state: ProductSnapshot,
    busy: Boolean,
    back: () -> Unit,
    saveDraft: (String, String) -> Unit,
    error: (String) -> Unit,
    apply: (AssignmentPreview, String, () -> Unit) -> Unit,
    initialShiftId: String? = null,
    editClosed: Boolean = false,
) {
    val shiftId = initialShiftId
    // Separate draft keys keep an in-progress assignment and the edits of each closed shift from
    // overwriting one another.
    val draftKey = if (editClosed) "shift-edit:$shiftId" else "assignment"
    // The screen cannot render without a config; requireNotNull throws IllegalArgumentException
    // when it is absent.
    val config = requireNotNull(state.config)

    val shift = state.shifts.firstOrNull { it.id == shiftId }
    // Times are shown and parsed in the edited shift's own zone when one is given, otherwise in
    // the current config zone.
    val zone = shift?.config?.zone ?: config.zone

    // The draft is a JSON string and not an object so it can be saved across recreation; a missing
    // stored draft starts with an empty "selected" array.
    var draft by rememberSaveable {
        mutableStateOf(state.drafts[draftKey] ?: JSONObject().put("selected", JSONArray()).toString())
    }
    // Allowed values are "select", "choose" and "edit"; goBack and the body branch on exactly
    // these strings.
    var step by rememberSaveable { mutableStateOf("select") }
    var chooseError by rememberSaveable { mutableStateOf<String?>(null) }
    var notice by rememberSaveable { mutableStateOf("") }
    // Id of the order whose details are open; while it matches an order, the details screen
    // replaces this whole screen.
    var selectedOrderId by rememberSaveable { mutableStateOf<String?>(null) }
    // Records which initial shift has already been loaded into the draft, so the effect below does
    // not run choose again after the activity is recreated.
    var handledInitialShift by rememberSaveable { mutableStateOf<String?>(null) }

    // Request waiting for confirmation before a standalone shift is converted
    var convertRequest by remember { mutableStateOf<AssignmentRequest?>(null) }
    val scroll = rememberScrollState()

    // Re-parsed from the draft on every recomposition; the handlers that write changes build their
    // own copies and never mutate this snapshot.
    val json = JSONObject(draft)
    val selectedArray = json.optJSONArray("selected")
    val selected = selectedArray?.let { array ->
        (0 until array.length()).map { array.getString(it) }.toSet()
    }.orEmpty()

    // Navigation is ignored while busy. In edit-closed mode back always leaves the screen;
    // otherwise edit goes back to choose, choose goes back to select, and select leaves the
    // screen.
    fun goBack() {
        if (busy) return
        when {
            editClosed -> back()
            step != "select" -> if (step == "edit") step = "choose" else step = "select"
            else -> back()
        }
    }

    // The system back gesture follows the same step logic as the header arrow.
    BackHandler(onBack = ::goBack)

    // Keeps the local state and the caller's stored draft in sync; every draft change goes through
    // here except the reset after a successful assignment.
    fun persist(value: JSONObject) {
        draft = value.toString()
        saveDraft(draftKey, draft)
    }

    // Re-reads the current draft string instead of the composition snapshot, so several updates
    // made before the next recomposition build on one another.
    fun update(key: String, value: Any) {
        if (busy) return
        persist(JSONObject(draft).put(key, value))
    }

    // Copies the pauses array through a string round trip before changing one entry, so the
    // snapshot used for rendering is left as it was.
    fun updatePause(index: Int, key: String, value: String) {
        val pauses = JSONArray(json.getJSONArray("pauses").toString())
        pauses.getJSONObject(index).put(key, value)
        update("pauses", pauses)
    }

    // Either asks for confirmation or passes a preview to apply; on success it resets the flow or
    // leaves edit-closed mode.
    fun submit(request: AssignmentRequest) {
        // Attaching orders to a standalone shift replaces its manually entered income, so the
        // first attempt only opens the dialog below; the dialog resubmits with convertStandalone
        // set, which skips this check.
        if (!request.convertStandalone && request.selected.isNotEmpty() &&
            state.shifts.any { it.id == request.targetId && it.standalone }
        ) {
            convertRequest = request
            return
        }
        try {
            // The preview is computed against the current clock; apply receives the draft key and
            // a callback that runs only if the caller reports success.
            apply(OrderAssignment.preview(state, request, System.currentTimeMillis()), draftKey) {
                // After a successful assignment the draft goes back to an empty selection and the
                // flow returns to the order list with a notice.
                if (editClosed) {
                    back()
                } else {
                    step = "select"
                    draft = JSONObject().put("selected", JSONArray()).toString()
                    notice = "Поездки добавлены в смену"
                    chooseError = null
                }
            }
        } catch (e: IllegalArgumentException) {
            // Preview failures while on the shift list are shown inline in the error card there;
            // from the edit step they go to the caller's error handler.
            if (step == "choose") {
                chooseError = e.message ?: "Проверьте время смены"
            } else {
                error(e.message ?: "Проверьте значения")
            }
        }
    }

    // Prefills the draft for the edit step from a target shift (null means a new past shift) and
    // the selected orders. reset ignores the current selection, and force rebuilds the draft even
    // if it already holds edits for this shift.
    fun choose(override: Shift?, reset: Boolean = false, force: Boolean = false) {
        // In edit-closed mode an existing draft for the same shift is resumed as it is, so the
        // user's unsaved edits survive reopening; a null override never matches because optString
        // returns "" for an empty target.
        if (editClosed && !force && json.optString("target") == override?.id && json.has("start")) {
            step = "edit"
            return
        }
        // With reset the selection is ignored, so only the pending orders already attributed to
        // the shift count toward its bounds.
        val ids = if (reset) emptySet() else selected
        val selectedOrders = OrderAssignment.available(state).filter { it.incoming.id in ids }
        // Pending orders that ShiftUpdates currently attributes to the target shift are included,
        // so the new bounds still cover them; orders already in the selection are skipped to avoid
        // counting them twice.
        val moved = state.orders.filter { order ->
            override != null && order.pending &&
                ShiftUpdates.target(state, order, System.currentTimeMillis()) == override.id &&
                order.incoming.id !in ids
        }
        val assigning = selectedOrders + moved
        // The inferred span runs from the earliest receivedAt to the latest completedAt, e.g.
        // orders received at 09:30 and 11:00 and completed at 10:15 and 12:40 give 09:30–12:40;
        // orders missing a timestamp are skipped.
        val inferredStart = assigning.mapNotNull { it.incoming.receivedAt }.minOrNull()
        val inferredEnd = assigning.mapNotNull { it.incoming.completedAt }.maxOrNull()
        // When editing a closed shift its stored bounds are used as they are, and the order times
        // are ignored.
        val start = if (editClosed) override?.startedAt else inferredStart
        val end = if (editClosed) override?.endedAt else inferredEnd
        // Both bounds must be known before the edit step can open; otherwise the user gets an
        // error and stays on the current step.
        if (start == null || end == null) {
            error("Для выбранных заказов пока нет полного расчёта. Проверьте статус и данные.")
            return
        }
        // Outside edit-closed mode every order involved must already be terminal at the current
        // time, otherwise the same error is shown.
        if (!editClosed && assigning.any { !OrderAttribution.terminal(it.incoming, System.currentTimeMillis()) }) {
            error("Для выбранных заказов пока нет полного расчёта. Проверьте статус и данные.")
            return
        }
        // The shift is only ever widened to cover the orders: for a 10:00–18:00 shift and orders
        // spanning 09:30–17:00 the start becomes 09:30 and the end stays 18:00.
        val shiftStart = minOf(override?.startedAt ?: start, start)
        // A target shift that is still open keeps a null end, which the draft stores as an empty
        // string.
        val shiftEnd = if (override != null && override.endedAt == null) null else
            maxOf(override?.endedAt ?: end, end)
        // Rebuilds the draft with every field the edit step reads through getString. A new random
        // newId is generated on each call, and the stored rent is divided by 100 to fill the field
        // that parseRubles reads back on save.
        persist(
            JSONObject(draft)
                .put("target", override?.id ?: "")
                .put("newId", UUID.randomUUID().toString())
                .put("selected", JSONArray(ids))
                .put("start", assignmentTime(shiftStart, zone))
                .put("end", shiftEnd?.let { assignmentTime(it, zone) } ?: "")
                .put("startOdo", override?.startOdometer?.toString().orEmpty())
                .put("endOdo", override?.endOdometer?.toString().orEmpty())
                .put("rent", ((override?.rent ?: config.rent) / 100).toString())
                .put("confirmed", false)
                .put("historyPeriod", "daily")
                .put("historyCost", "")
                .put("manualInsurance", false)
                .put("insuranceShare", "")
                .put(
                    "pauses",
                    JSONArray(
                        (override?.pauses ?: emptyList()).map { pause ->
                            JSONObject()
                                .put("start", assignmentTime(pause.start, zone))
                                .put("end", pause.end?.let { assignmentTime(it, zone) } ?: "")
                        },
                    ),
                ),
        )
        step = "edit"
    }

    // Keyed on shiftId, so a screen opened for a given shift jumps straight to its edit step once.
    LaunchedEffect(shiftId) {
        // A shift id that no longer matches any shift is still marked as handled, so the lookup is
        // not repeated.
        if (initialShiftId != null && handledInitialShift != initialShiftId) {
            state.shifts.firstOrNull { it.id == initialShiftId }?.let { choose(it, reset = true) }
            handledInitialShift = initialShiftId
        }
    }
    // Opening an order's details takes over the whole screen; the close callback clears the id and
    // the list comes back.
    val openedOrder = state.orders.firstOrNull { it.incoming.id == selectedOrderId }?.incoming
    if (openedOrder != null) {
        IncomingOrderDetails(openedOrder, zone, state) { selectedOrderId = null }
        // The early return also skips the confirmation dialog and the body while the details are
        // showing.
        return
    }
    val request = convertRequest
    if (request != null) {
        // Shows the standalone shift's manually reported income, or a dash when it has none.
        val income = state.shifts.firstOrNull { it.id == request.targetId }?.reportedIncome?.let { money(it) } ?: "—"
        // Confirming clears the pending request and resubmits a copy with convertStandalone set;
        // dismissing is blocked while busy, but the Cancel button is also disabled then.
        AlertDialog(
            onDismissRequest = { if (!busy) convertRequest = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        convertRequest = null
                        submit(request.copy(convertStandalone = true))
                    },
                    enabled = !busy,
                ) { Text("Продолжить") }
            },
            dismissButton = {
                TextButton(onClick = { convertRequest = null }, enabled = !busy) { Text("Отмена") }
            },
            title = { Text("Заменить ручной доход?") },
            text = {
                Text(
                    "Ручной доход: $income. Его заменит расчёт по заказам. Время, пробег и расходы сохранятся. Неизвестные значения останутся прочерками",
                    Modifier.verticalScroll(rememberScrollState()),
                )
            },
        )
    }

    Surface(Modifier.fillMaxSize(), color = background) {
        Column(Modifier.safeDrawingPadding()) {
            // The order list outside edit-closed mode has its own header; every other case uses a
            // titled header whose text follows the mode and step.
            if (!editClosed && step == "select") {
                IncomingHeader("Заказы без смены", ::goBack)
            } else {
                ScreenHeader(
                    when {
                        editClosed -> "Параметры смены"
                        step == "select" -> "Заказы без смены"
                        step == "choose" -> "Выбрать смену"
                        json.optString("target").isNotEmpty() -> "Параметры смены"
                        else -> "Создать прошлую смену"
                    },
                    ::goBack,
                )
            }

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(scroll)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                if (editClosed) {
                    Text("Сохраните изменения одним нажатием. Итоги пересчитаются автоматически.")
                }
                if (notice.isNotEmpty()) {
                    Text(notice)
                }

                // Select step: tick orders that have no shift, then continue to the shift list.
                if (step == "select") {
                    val orders = OrderAssignment.available(state)
                    if (orders.isEmpty()) {
                        Text("Все поездки распределены")
                    } else {
                        // Toggling a checkbox writes the whole new set back as the "selected"
                        // array; update ignores it while busy.
                        IncomingOrderList(
                            orders,
                            selected,
                            zone,
                            busy,
                            { id, checked ->
                                update("selected", JSONArray(if (checked) selected + id else selected - id))
                            },
                            { selectedOrderId = it },
                        ) {
                            // Moving on clears any error left from an earlier assignment attempt.
                            step = "choose"
                            chooseError = null
                        }
                    }
                } else if (step == "choose") {
                    Text("Выбрано заказов: ${selected.size}", color = muted)
                    chooseError?.let { message ->
                        OriginalCard {
                            Text("Не удалось назначить", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(message, color = muted)
                            Text(
                                "Выберите другую смену. Если пауза или время записаны неверно, исправьте их в деталях смены.",
                                color = muted,
                            )
                        }
                    }
                    // Candidate shifts are listed newest first by start time.
                    state.shifts.sortedByDescending { it.startedAt }.forEach { candidate ->
                        OriginalCard {
                            // The card title uses the candidate's own zone, while the time row
                            // below uses the screen zone.
                            Text(date(candidate.startedAt, candidate.config.zone), fontWeight = FontWeight.Bold)
                            ParameterRow(
                                "Время смены",
                                "${date(candidate.startedAt, zone)} — ${candidate.endedAt?.let { date(it, zone) } ?: "сейчас"}",
                            )
                            // Direct assignment keeps the candidate's times, pauses, odometers and
                            // rent unchanged and attaches only the selected orders.
                            AzimuthButton(
                                "Назначить в эту смену",
                                {
                                    // Catches any IllegalArgumentException that escapes submit or
                                    // is raised while building the request, and shows it in the
                                    // inline error card.
                                    try {
                                        submit(
                                            AssignmentRequest(
                                                selected,
                                                candidate.id,
                                                "unused",
                                                candidate.startedAt,
                                                candidate.endedAt,
                                                candidate.pauses,
                                                candidate.startOdometer,
                                                candidate.endOdometer,
                                                candidate.rent,
                                            ),
                                        )
                                    } catch (e: IllegalArgumentException) {
                                        chooseError = e.message ?: "Проверьте время смены"
                                    }
                                },
                                Modifier.fillMaxWidth(),
                                !busy,
                            )
                            // Opens the edit step prefilled from this shift so its bounds, pauses
                            // and costs can be adjusted before assigning.
                            TextButton(onClick = { choose(candidate) }, enabled = !busy) { Text("Изменить параметры") }
                        }
                    }
                    // A null override prefills the edit step for a brand-new shift that spans the
                    // selected orders.
                    AzimuthButton("Создать прошлую смену", { choose(null) }, Modifier.fillMaxWidth(), !busy, true)
                    Text("Итоги смены и аналитика обновятся автоматически.", color = muted)
                } else {
                    // Edit step: the draft's target is "" for a new shift, so editShift is null in
                    // that case.
                    val target = json.optString("target")
                    val editShift = state.shifts.firstOrNull { it.id == target }
                    if (editClosed) {
                        // Rebuilds the draft from the stored shift, discarding unsaved edits;
                        // force bypasses the resume check in choose.
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                choose(editShift, reset = true, force = true)
                            },
                        ) { Text("Сбросить правки") }
                    }
                    AssignmentTimeField("Начало · дата и время", json.getString("start"), zone, busy) {
                        update("start", it)
                    }
                    // The end field is shown for a new shift or a closed one; an open shift keeps
                    // no end, and its current state is described instead.
                    if (editShift == null || editShift.endedAt != null) {
                        AssignmentTimeField("Конец · дата и время", json.getString("end"), zone, busy) {
                            update("end", it)
                        }
                    } else {
                        Text(
                            if (editShift.paused) "Смена останется на паузе" else "Смена останется активной",
                        )
                    }

                    val pauses = json.getJSONArray("pauses")
                    Text("Паузы: правьте явно при пересечении с заказом")
                    // Each pause has a start field; a pause with an empty end is the current open
                    // one and can be neither ended nor deleted here.
                    for (index in 0 until pauses.length()) {
                        val pause = pauses.getJSONObject(index)
                        AssignmentTimeField(
                            "Пауза ${index + 1} · начало",
                            pause.getString("start"),
                            zone,
                            busy,
                        ) { updatePause(index, "start", it) }
                        if (pause.getString("end").isNotEmpty()) {
                            AssignmentTimeField(
                                "Пауза ${index + 1} · конец",
                                pause.getString("end"),
                                zone,
                                busy,
                            ) { updatePause(index, "end", it) }
                        } else {
                            Text("Текущая незавершённая пауза")
                        }
                        // Only finished pauses can be deleted; the remaining entries are copied
                        // from the snapshot into a new array.
                        if (pause.getString("end").isNotEmpty()) {
                            TextButton(
                                onClick = {
                                    val remaining = (0 until pauses.length())
                                        .filter { it != index }
                                        .map { pauses.getJSONObject(it) }
                                    update("pauses", JSONArray(remaining))
                                },
                                enabled = !busy,
                            ) { Text("Удалить паузу ${index + 1}") }
                        }
                    }
                    // A new pause starts and ends at the shift start, so it has zero length until
                    // the user moves its bounds.
                    TextButton(
                        onClick = {
                            update(
                                "pauses",
                                JSONArray(pauses.toString()).put(
                                    JSONObject()
                                        .put("start", json.getString("start"))
                                        .put("end", json.getString("start")),
                                ),
                            )
                        },
                        enabled = !busy,
                    ) { Text("Добавить паузу") }
                    OutlinedTextField(
                        json.getString("startOdo"),
                        { update("startOdo", it) },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Одометр в начале, км") },
                    )
                    // The end odometer field follows the same rule as the end time: it is hidden
                    // for a shift that stays open.
                    if (editShift == null || editShift.endedAt != null) {
                        OutlinedTextField(
                            json.getString("endOdo"),
                            { update("endOdo", it) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Одометр в конце, км") },
                        )
                    }
                    Text("При изменении границ смены проверьте одометр. Если показаний нет, оставьте поле пустым.")
                    OutlinedTextField(
                        json.getString("rent"),
                        { update("rent", it) },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Аренда, ₽") },
                    )
                    // Null while the start text does not parse, which also hides the historical
                    // insurance block.
                    val startValue = runCatching { assignmentParse(json.getString("start"), zone) }.getOrNull()
                    // Insurance terms for this date are missing, so the cost has to be entered by hand
                    val needsHistory = startValue != null && InsuranceLedger.knownSetting(config, startValue) == null
                    // Chips choose whether the entered cost applies to one day or one month; the
                    // draft defaults to "daily".
                    if (needsHistory) {
                        Text("Для этой даты условия страховки неизвестны. Укажите стоимость, которая действовала тогда; запись относится только к выбранному дню или месяцу.")
                        Row(verticalAlignment = Alignment.Top) {
                            FilterChip(
                                selected = json.optString("historyPeriod", "daily") == "daily",
                                onClick = { update("historyPeriod", "daily") },
                                label = { Text("День") },
                                enabled = !busy,
                            )
                            FilterChip(
                                selected = json.optString("historyPeriod", "daily") == "monthly",
                                onClick = { update("historyPeriod", "monthly") },
                                label = { Text("Месяц") },
                                enabled = !busy,
                            )
                        }
                        // startValue is non-null here because needsHistory requires it.
                        Text(
                            "Период: ${InsuranceLedger.historyDate(startValue!!, zone, json.optString("historyPeriod", "daily"))}",
                        )
                        OutlinedTextField(
                            json.optString("historyCost"),
                            { update("historyCost", it) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Стоимость страховки, ₽") },
                        )
                    }
                    Text("Доля страховки рассчитывается автоматически. При переносе в другой месяц или изменении условий рассчитаем новую долю; другие смены сохранят свои суммы.")
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(
                            checked = json.optBoolean("manualInsurance"),
                            onCheckedChange = { update("manualInsurance", it) },
                            enabled = !busy,
                        )
                        Text("Изменить долю страховки вручную")
                    }
                    // The manual share field is shown and read only while the checkbox is on;
                    // otherwise the share is left to automatic calculation.
                    if (json.optBoolean("manualInsurance")) {
                        OutlinedTextField(
                            json.optString("insuranceShare"),
                            { update("insuranceShare", it) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Доля страховки, ₽") },
                        )
                    }
                    // A new shift has no stored settings, so the current config values are listed;
                    // the per-100 values are divided by 100.0 for display, e.g. 850 shows as 8.5.
                    if (editShift == null) {
                        Text("Исторические настройки не найдены. Используем текущие: ${config.engine}; ТО ${money(config.maintenancePrice)} / ${config.maintenanceIntervalKm} км; топливо ${config.fuelPer100 / 100.0} л/100 км; электричество ${config.electricityPer100 / 100.0} кВт⋅ч/100 км. Цены энергии выбираются по времени заказов из имеющихся записей. Страховка — по сохранённому расписанию.")
                        Text("Нажимая «Создать и назначить», вы сохраняете смену с указанными параметрами.", color = muted)
                    }
                    // Parses the whole draft into a request; any parse or validation failure lands
                    // in the catch below and nothing is submitted.
                    Button(
                        enabled = !busy,
                        onClick = {
                            try {
                                // An empty target means a new shift identified by the draft's
                                // newId.
                                val targetId = json.getString("target").ifEmpty { null }
                                val newId = json.getString("newId")
                                val start = assignmentParse(json.getString("start"), zone)
                                // An existing open shift gets no end; for every other shift an
                                // empty or malformed end text fails parsing.
                                val end = if (editShift != null && editShift.endedAt == null) {
                                    null
                                } else {
                                    assignmentParse(json.getString("end"), zone)
                                }
                                // Pauses with an empty end are passed with a null end, meaning
                                // they are still running.
                                val pauseList = (0 until pauses.length()).map { index ->
                                    val pause = pauses.getJSONObject(index)
                                    Pause(
                                        assignmentParse(pause.getString("start"), zone),
                                        pause.getString("end").takeIf { it.isNotEmpty() }?.let { assignmentParse(it, zone) },
                                    )
                                }
                                // Blank odometer text becomes null; any other text must be a whole
                                // number.
                                val startOdo = json.getString("startOdo").trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
                                // Separates a blank field, which is allowed, from text that did
                                // not parse: " 12a" yields null but is not blank, so it fails
                                // here.
                                require(json.getString("startOdo").isBlank() || startOdo != null) { "Проверьте начальный одометр" }
                                val endOdo = json.getString("endOdo").trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
                                require(json.getString("endOdo").isBlank() || endOdo != null) { "Проверьте конечный одометр" }
                                val rent = parseRubles(json.getString("rent"))
                                // Historical insurance is sent only when no known setting covers
                                // the start date, using the same period date that is shown above.
                                val insurance = if (needsHistory) {
                                    val period = json.optString("historyPeriod", "daily")
                                    HistoricalInsurance(
                                        InsuranceLedger.historyDate(startValue!!, zone, period),
                                        period,
                                        parseRubles(json.optString("historyCost")),
                                    )
                                } else {
                                    null
                                }
                                // The manual share is converted to BigDecimal from the value
                                // parseRubles returns.
                                val share = if (json.optBoolean("manualInsurance")) {
                                    BigDecimal.valueOf(parseRubles(json.optString("insuranceShare")))
                                } else {
                                    null
                                }
                                // Because the step is "edit", preview errors raised inside submit
                                // go to the caller's error handler, not the inline card.
                                submit(
                                    AssignmentRequest(
                                        selected,
                                        targetId,
                                        newId,
                                        start,
                                        end,
                                        pauseList,
                                        startOdo,
                                        endOdo,
                                        rent,
                                        true,
                                        insurance,
                                        share,
                                        editClosed,
                                    ),
                                )
                            } catch (e: IllegalArgumentException) {
                                // Reports the first failing parse or require message.
                                error(e.message ?: "Проверьте значения")
                            }
                        },
                    ) { Text(if (!editClosed && editShift == null) "Создать и назначить" else "Сохранить изменения") }
                }
            }
        }
    }
}

/**
 * Shows a labelled date-time picker for a draft time string and reports each choice back as
 * formatted text; it never shows the raw text for editing.
 */
@Composable
private fun AssignmentTimeField(
    label: String,
    value: String,
    zone: String,
    busy: Boolean,
    onChange: (String) -> Unit,
) {
    // Null when the stored text is not a valid, unambiguous time in the zone.
    val valid = runCatching { assignmentParse(value, zone) }.getOrNull()
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (valid != null) {
            OriginalCard {
                OperationDateTime(valid, zone, busy) {
                    // The picker works in epoch milliseconds, so its result is formatted back into
                    // the draft text form before it is stored.
                    onChange(assignmentTime(it, zone))
                }
            }
        } else {
            // A value that cannot be parsed cannot be fixed here; the message points the user to
            // the reset action instead.
            Text(
                "Сохранённая дата недоступна. Сбросьте правки и выберите заказ заново.",
                color = negative,
            )
        }
    }
}
