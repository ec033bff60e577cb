/*
 * Edits a finished standalone shift and offers a reduced editor for an open one. editStandalone
 * checks the new times, odometer readings, income and breaks against the snapshot and returns a
 * recomputed Shift. StandaloneEditForm collects these values in saveable Compose state keyed by
 * shift id and passes the result to the unified control or the save callback. Breaks are held as a
 * JSON string of [start, end, id] triples, so they survive recreation and keep their ids through
 * adds, edits and deletes. Validation failures arrive as IllegalArgumentException messages shown
 * under the form.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import org.json.JSONArray

import ru.dalvitra.driverassistant.R

/**
 * Returns the edited copy of an ended standalone shift, or throws IllegalArgumentException with a
 * message meant for the user. Checks run in order: times, odometer, overlap with other shifts,
 * breaks. The copy is then built. Without a day book, insurance is re-examined if the start moved,
 * the ledger is validated and daily costs are reconciled over the whole snapshot, so the returned
 * shift can differ from the direct copy.
 */
internal fun editStandalone(
    state: ProductSnapshot,
    shift: Shift,
    start: Long,
    end: Long,
    from: Long?,
    to: Long?,
    income: Long,
    pauses: List<Pause>,
    now: Long
): Shift {
    // Only ended standalone shifts are accepted here.
    require(shift.standalone && shift.endedAt != null)
    // Both times must lie in [0, now] with start not after end. An equal start and end passes,
    // giving a zero-length shift.
    require(0 <= start && start <= now && start <= end && end <= now) {
        "Проверьте начало и конец смены"
    }
    // Пустой пробег не отклоняется; заданный должен быть в пределах семи цифр.
    require(
        (from == null || from in 0L..<10_000_000L) &&
            (to == null || to in 0L..<10_000_000L) &&
            (from == null || to == null || to >= from)
    ) {
        "Конечный пробег должен быть не меньше начального"
    }
    // Another shift conflicts when the intervals intersect, and a still-open shift counts as
    // running until now. Example: other shift 10:00–12:00, new 11:00–13:00 gives 11:00 < 12:00 and
    // 13:00 > 10:00, so there is a conflict. Starting exactly at 12:00 fails the first test, so
    // back-to-back shifts are allowed.
    val board = state.shifts.any {
        it.id != shift.id && start < (it.endedAt ?: now) && end > it.startedAt
    }
    require(!board) {
        "Время пересекается с другой сменой"
    }
    // Each break must be closed and lie within the shift, and the list must already be in
    // chronological order without overlap. Touching is fine: 12:00–12:30 then 12:30–13:00 passes,
    // but the reverse order fails. The !! in the pairwise check runs only after every end was
    // found non-null, because && stops at the first false.
    val pauseOk = pauses.all { p ->
        p.end?.let { start <= p.start && p.start <= end && p.start <= it && it <= end } ?: false
    } && pauses.zipWithNext().all { (a, b) ->
        a.end!! <= b.start
    }
    require(pauseOk) {
        "Проверьте время перерывов"
    }
    // The maintenance cost snapshot is kept only when both odometer readings equal the stored
    // ones; any change clears it to null. Reported income is stored only without a day book,
    // otherwise it becomes null.
    val odometerOnly = shift.startOdometer == from && shift.endOdometer == to
    var updated = shift.copy(
        startedAt = start,
        endedAt = end,
        startOdometer = from,
        endOdometer = to,
        pauses = pauses,
        maintenanceCostSnapshot = if (odometerOnly) shift.maintenanceCostSnapshot else null,
        reportedIncome = if (state.dayBook == null) income else null,
    )
    // Energy prices are looked up for the new end only when the end actually moved; an unchanged
    // end keeps the stored prices.
    if (end != shift.endedAt) {
        updated = updated.copy(
            closingEnergyPrices = state.pricesAt(end, shift.config),
        )
    }
    // With a day book the edited shift returns here, skipping the insurance check, ledger
    // validation and cost reconciliation below.
    if (state.dayBook != null) {
        return updated
    }
    // Insurance is re-examined only when the start time moves, and the new start must have a known
    // insurance setting in the config or the edit is refused.
    if (start != shift.startedAt) {
        val config = requireNotNull(state.config)
        val startSetting = InsuranceLedger.knownSetting(config, start)
        require(startSetting != null) {
            "Для этой даты нет сохранённых условий страховки"
        }
        val effectiveSetting = InsuranceLedger.knownSetting(config, shift.startedAt)
        // The shift is registered in the ledger again if the setting at the new start differs from
        // the old one in period or amount, if the old start had none, or if a monthly setting puts
        // the new start in a month other than the stored insuranceMonth. InsuranceLedger.begin
        // gets the snapshot without this shift, so the shift is not counted against itself.
        val moved = startSetting.period != effectiveSetting?.period ||
            effectiveSetting == null || startSetting.amount != effectiveSetting.amount ||
            startSetting.period == "monthly" &&
            InsuranceLedger.month(start, config.zone).toString() != shift.insuranceMonth
        if (moved) {
            updated = InsuranceLedger.begin(
                state.copy(shifts = state.shifts.filterNot { it.id == shift.id }),
                updated,
                now
            )
        }
    }
    // Validation sees the original snapshot before the edited shift is swapped in. reconcile then
    // recomputes daily costs for the replaced list, and the edited shift is taken back out by id;
    // single requires exactly one match.
    InsuranceLedger.validate(state, updated)
    val next = state.copy(shifts = state.shifts.map { if (it.id == updated.id) updated else it })
    return DailyShiftCosts.reconcile(next, now).shifts.single { it.id == updated.id }
}

@Composable
internal fun StandaloneEditForm(
    state: ProductSnapshot,
    shift: Shift,
    busy: Boolean,
    back: () -> Unit,
    save: (Shift) -> Unit
) {
    // The snapshot and shift first seen for this shift id are kept, so the choice of editor does
    // not flip if the shift closes or the document changes while the dialog is open. The save path
    // below still uses the live state and shift.
    val frozenState = remember(shift.id) { state }
    val frozenShift = remember(shift.id) { shift }
    // Only an open shift in a unified document reporting version 11 goes to the reduced editor.
    // Every other case continues here, where requireNotNull on endedAt needs an ended shift.
    if (frozenState.unified?.version == 11 && frozenShift.endedAt == null) {
        ActiveShiftEditForm(frozenState, frozenShift, busy, back)
        return
    }
    // The save callback and unified control are captured once per shift id, so later
    // recompositions that pass other instances keep using the first ones.
    val storedSave = remember(shift.id) { save }
    val currentControl = LocalUnifiedControl.current
    val control = remember(shift.id) { currentControl }
    // id перерывов из unified-документа в порядке перерывов смены.
    val pauseRevisions = state.unified?.toJson()?.let { document ->
        val shifts = document.rows("shifts")
        // Pause ids come from this shift's row in the unified document and line up by index with
        // shift.pauses. single throws unless the id appears exactly once. Without a unified
        // document the list is null.
        val current = shifts.single { it.id("id") == shift.id }
        current.rows("pauses").map { it.id("id") }
    }
    // Each editable field is saveable and keyed by shift id, so it survives recreation and resets
    // when another shift is opened. Odometer readings are held as text, which is empty when the
    // reading is null.
    var start by rememberSaveable(shift.id) { mutableLongStateOf(shift.startedAt) }
    var end by rememberSaveable(shift.id) { mutableLongStateOf(requireNotNull(shift.endedAt)) }
    var from by rememberSaveable(shift.id) { mutableStateOf(shift.startOdometer?.toString().orEmpty()) }
    var to by rememberSaveable(shift.id) { mutableStateOf(shift.endOdometer?.toString().orEmpty()) }
    // Income is shown as the stored value divided by 100 with the remainder dropped, so 150050
    // becomes "1500".
    var income by rememberSaveable(shift.id) {
        mutableStateOf(shift.reportedIncome?.div(100)?.toString().orEmpty())
    }
    // Breaks are kept as a JSON string because a plain string can be saved by rememberSaveable.
    // Each id is taken from the unified document at the same index, or is a fresh random UUID when
    // there is none.
    var pausesJson by rememberSaveable(shift.id) {
        mutableStateOf(
            JSONArray(shift.pauses.mapIndexed { index, pause ->
                JSONArray(listOf(pause.start, pause.end, pauseRevisions?.get(index) ?: UUID.randomUUID().toString()))
            }).toString()
        )
    }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Dismissing the dialog is ignored while a save is in progress.
    val close = remember(busy, back) { { if (!busy) back() } }
    // The JSON is parsed on every recomposition. values is also used by the delete and edit
    // handlers to copy entries along with their ids.
    val values = JSONArray(pausesJson)
    val pauses = (0..<values.length()).map { values.getJSONArray(it) }.map {
        Pause(it.getLong(0), it.getLong(1))
    }
    // The commit lambda is rebuilt whenever any value it reads changes, so it never saves stale
    // field contents.
    val commit: () -> Unit = remember(state, shift, pauseRevisions, start, end, from, to, income, pausesJson, control, back, storedSave) {
        {
            try {
                // With a unified document the odometer text goes through odometerValue. Otherwise
                // both readings are mandatory, and blank or non-numeric text fails requireNotNull
                // with its message. Income is parsed only without a day book; the 0 passed in the
                // other case is ignored, because editStandalone then stores null.
                val edited = editStandalone(
                    state,
                    shift,
                    start,
                    end,
                    if (state.unified != null) odometerValue(from) else requireNotNull(from.toLongOrNull()) {
                        "Укажите начальный пробег"
                    },
                    if (state.unified != null) odometerValue(to) else requireNotNull(to.toLongOrNull()) {
                        "Укажите конечный пробег"
                    },
                    if (state.dayBook == null) parseRubles(income) else 0,
                    pauses,
                    System.currentTimeMillis()
                )
                // The ids are read from the same JSON the breaks came from, so they share the
                // order given to editStandalone. The control also receives back, while storedSave
                // gets only the shift.
                if (state.unified != null) {
                    // Unified-хранилище получает id перерывов в текущем порядке.
                    val ids = (0..<values.length()).map { values.getJSONArray(it).getString(2) }
                    control.edit(edited, ids, back)
                } else {
                    storedSave(edited)
                }
            } catch (e: IllegalArgumentException) {
                // Each require and requireNotNull message raised above ends up here and is shown
                // under the form.
                error = e.message ?: "Проверьте значения"
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog surface fill the whole screen.
    AppDialog(close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("capture-form"),
            color = background
        ) {
            // Отступы от системных панелей и клавиатуры.
            Column(modifier = Modifier.safeDrawingPadding().imePadding()) {
                ScreenHeader("Исправить данные", remember(busy, back) { { if (!busy) back() } }, backInset = 24)
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The heading date uses the shift's own time zone and Russian month names, the
                    // same formatting as shiftDate below.
                    Text(
                        text = "Смена ${Instant.ofEpochMilli(shift.startedAt).atZone(
                            ZoneId.of(shift.config.zone)
                        ).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU")))}",
                        modifier = Modifier.padding(start = 36.dp, bottom = 10.dp),
                        color = muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    if (state.dayBook == null) {
                        DesignField(
                            "Доход за смену на руки",
                            income,
                            {
                                // Input longer than seven characters is ignored rather than
                                // truncated.
                                if (it.length <= 7) {
                                    income = it
                                }
                            },
                            inputModifier = Modifier.testTag("edit-income"),
                            enabled = !busy,
                            keyboard = KeyboardType.Number,
                            unit = "₽",
                        )
                        Text(
                            "После комиссий, но до расходов на автомобиль и смену." +
                                if (shift.incomes.isNotEmpty()) {
                                    " Отдельно внесённые доходы прибавим сверху. Не включай их в эту сумму."
                                } else {
                                    ""
                                },
                            color = muted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                    Text(
                        text = "Пробег",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp
                    )
                    DesignPair(
                        {
                            DesignField(
                                "На старте",
                                from,
                                {
                                    // The seven-character cap matches the seven-digit bound
                                    // editStandalone places on readings.
                                    if (it.length <= 7) {
                                        from = it
                                    }
                                },
                                modifier = it,
                                inputModifier = Modifier.testTag("edit-from"),
                                enabled = !busy,
                                keyboard = KeyboardType.Number,
                                unit = "км",
                                valueSize = 22
                            )
                        },
                        {
                            DesignField(
                                "В конце",
                                to,
                                {
                                    if (it.length <= 7) {
                                        to = it
                                    }
                                },
                                modifier = it,
                                inputModifier = Modifier.testTag("edit-to"),
                                enabled = !busy,
                                keyboard = KeyboardType.Number,
                                unit = "км",
                                valueSize = 22
                            )
                        }
                    )
                    // Distance is previewed only when both fields parse, so 100200 and 100350 show
                    // "150 км". A smaller end reading shows a negative number here and is rejected
                    // only on save.
                    if (to.toLongOrNull() != null && from.toLongOrNull() != null) {
                        CompactMoney(
                            "За смену",
                            "${to.toLong() - from.toLong()} км",
                            accent
                        )
                    }
                    Text(
                        text = "Время смены",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp
                    )
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(cardColor, RoundedCornerShape(18.dp))
                            .padding(16.dp, 4.dp)
                    ) {
                        OperationDateTime(start, shift.config.zone, busy, "Начало") {
                            start = it
                        }
                        OperationDateTime(end, shift.config.zone, busy, "Завершение") {
                            end = it
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Перерывы",
                            modifier = Modifier.weight(1f),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 24.sp
                        )
                        // A new break is appended as a zero-length interval at the current shift
                        // end with a fresh id. It passes editStandalone's checks until edited.
                        TextButton(
                            onClick = {
                                pausesJson = JSONArray(pausesJson).put(JSONArray(listOf(end, end, UUID.randomUUID().toString()))).toString()
                            },
                            enabled = !busy
                        ) {
                            Icon(painterResource(R.drawable.az_design_plus), null)
                            Text("Добавить")
                        }
                    }
                    pauses.forEachIndexed { index, pause ->
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .background(cardColor, RoundedCornerShape(18.dp))
                                .padding(16.dp, 8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // This local end shadows the shift end inside the row.
                                val end = pause.end!!
                                Text(
                                    "Перерыв ${index + 1} · ${compactDuration(end - pause.start).removePrefix("0 ч ")}",
                                    modifier = Modifier.weight(1f),
                                    color = muted,
                                    fontSize = 12.sp
                                )
                                // Deleting rebuilds the array from the parsed values without this
                                // index, keeping the ids of the remaining breaks.
                                IconButton(
                                    onClick = {
                                        pausesJson = JSONArray((0..<values.length())
                                            .filter { it != index }
                                            .map { values.getJSONArray(it) }).toString()
                                    },
                                    enabled = !busy
                                ) {
                                    Icon(
                                        painterResource(R.drawable.az_design_trash2),
                                        "Удалить перерыв ${index + 1}",
                                        modifier = Modifier.size(18.dp),
                                        tint = muted
                                    )
                                }
                            }
                            // Changing either bound replaces only this entry and keeps its id.
                            // Entries are never re-sorted, so moving a break before an earlier one
                            // is reported on save as a break-time error.
                            OperationDateTime(pause.start, shift.config.zone, busy, "Начало") {
                                pausesJson = JSONArray(pausesJson).apply {
                                    put(index, JSONArray(listOf(it, pause.end!!, values.getJSONArray(index).getString(2))))
                                }.toString()
                            }
                            OperationDateTime(pause.end!!, shift.config.zone, busy, "Конец") {
                                pausesJson = JSONArray(pausesJson).apply {
                                    put(index, JSONArray(listOf(pause.start, it, values.getJSONArray(index).getString(2))))
                                }.toString()
                            }
                        }
                    }
                    // Working time is the shift span minus the sum of break lengths, floored at
                    // zero. An 8 h shift with 30 and 45 min breaks shows 6 h 45 min; an end before
                    // the start shows zero.
                    val duration = end - start
                    val pause = pauses.sumOf { it.end!! - it.start }
                    CompactMoney(
                        "Рабочее время без перерывов",
                        compactDuration((duration - pause).coerceAtLeast(0)),
                        accent
                    )
                    DesignInfo(
                        "После сохранения автоматически пересчитаем расходы и чистый заработок."
                    )
                    error?.let {
                        Text(it, color = negative)
                    }
                    AzimuthButton("Сохранить изменения", commit, Modifier.fillMaxWidth(), !busy)
                }
            }
        }
    }
}

/**
 * Reduced editor for an open shift. Only the start time and start odometer can change, breaks are
 * listed read-only, and the save goes straight to the unified control without editStandalone.
 */
@Composable
private fun ActiveShiftEditForm(
    state: ProductSnapshot,
    shift: Shift,
    busy: Boolean,
    back: () -> Unit
) {
    val currentControl = LocalUnifiedControl.current
    val control = remember(shift.id) { currentControl }
    val frozenShift = remember(shift.id) { shift }
    val frozenState = remember(shift.id) { state }
    // Break ids are read once from the first snapshot and passed unchanged with the edit.
    val pauseIds = remember(shift.id) {
        val document = requireNotNull(frozenState.unified).toJson()
        document.rows("shifts").single { it.id("id") == shift.id }.rows("pauses").map { it.id("id") }
    }
    var start by rememberSaveable(shift.id) { mutableLongStateOf(frozenShift.startedAt) }
    var from by rememberSaveable(shift.id) { mutableStateOf(frozenShift.startOdometer?.toString().orEmpty()) }
    var error by rememberSaveable(shift.id) { mutableStateOf<String?>(null) }
    val close = remember(busy, back) { { if (!busy) back() } }
    // Only the start and start odometer are copied onto the frozen shift, so later changes to the
    // live shift are not part of this edit.
    val commit: () -> Unit = remember(shift.id, control, frozenShift, start, from, pauseIds, back) {
        {
            try {
                // odometerError supplies the user message. When it reports one, require throws
                // with that text and the catch below shows it.
                require(odometerError(from) == null) { requireNotNull(odometerError(from)) }
                control.edit(
                    frozenShift.copy(
                        startedAt = start,
                        startOdometer = odometerValue(from),
                    ),
                    pauseIds,
                    back,
                )
            } catch (e: IllegalArgumentException) {
                error = e.message ?: "Проверьте значения"
            }
        }
    }
    AppDialog(close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("capture-form"),
            color = background
        ) {
            Column(modifier = Modifier.safeDrawingPadding().imePadding()) {
                ScreenHeader("Исправить данные", remember(busy, back) { { if (!busy) back() } }, backInset = 24)
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Смена ${shiftDate(frozenShift, frozenShift.startedAt, "d MMMM yyyy")}",
                        modifier = Modifier.padding(start = 36.dp, bottom = 10.dp),
                        color = muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    Text(
                        text = "Пробег",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp
                    )
                    DesignField(
                        label = "На старте",
                        value = from,
                        change = { if (it.length <= 7) from = it },
                        modifier = Modifier.fillMaxWidth(),
                        inputModifier = Modifier.testTag("edit-from"),
                        enabled = !busy,
                        keyboard = KeyboardType.Number,
                        unit = "км",
                        valueSize = 22,
                    )
                    Text(
                        "Показание на выбранное время начала. Если не помните, оставьте поле пустым.",
                        color = muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        text = "Время смены",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp
                    )
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(cardColor, RoundedCornerShape(18.dp))
                            .padding(16.dp, 4.dp)
                    ) {
                        // Choosing a different start time clears the start odometer, since the
                        // reading belongs to the chosen start; picking the same time keeps it.
                        OperationDateTime(start, frozenShift.config.zone, busy, "Начало") {
                            if (start != it) {
                                start = it
                                from = ""
                            }
                        }
                    }
                    Text(
                        text = "Перерывы",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp
                    )
                    frozenShift.pauses.forEachIndexed { index, pause ->
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .background(cardColor, RoundedCornerShape(18.dp))
                                .padding(16.dp, 8.dp)
                        ) {
                            // A break still running is measured up to the current time at
                            // composition, and its end is shown as "Сейчас".
                            Text(
                                "Перерыв ${index + 1} · ${compactDuration((pause.end ?: System.currentTimeMillis()) - pause.start).removePrefix("0 ч ")}",
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = muted,
                                fontSize = 12.sp
                            )
                            ParameterRow("Начало", shiftDate(frozenShift, pause.start, "d MMM, HH:mm"))
                            ParameterRow(
                                "Конец",
                                pause.end?.let { shiftDate(frozenShift, it, "d MMM, HH:mm") } ?: "Сейчас",
                            )
                        }
                    }
                    DesignInfo("Перерывы сохранятся. После сохранения пересчитаем время смены и итоги дня.")
                    error?.let { Text(it, color = negative) }
                    // Saving is also disabled while UnifiedInteraction.waiting returns a value for
                    // this shift in the frozen document.
                    AzimuthButton(
                        "Сохранить изменения",
                        commit,
                        Modifier.fillMaxWidth(),
                        !busy && UnifiedInteraction.waiting(frozenState.unified, frozenShift.id) == null,
                    )
                }
            }
        }
    }
}

/**
 * Formats an instant in the shift's configured time zone with a Russian-locale pattern.
 */
private fun shiftDate(shift: Shift, millis: Long, pattern: String): String =
    Instant.ofEpochMilli(millis)
        .atZone(ZoneId.of(shift.config.zone))
        .format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru-RU")))
