/*
 * Renders the form that finishes an open shift: it collects income per date, the end odometer
 * reading and, when the shift spans several dates, a mileage split by day, then passes a
 * DayCompletion to the save callback. When a unified source is present, a "finish" command is
 * first previewed through UnifiedShiftActions.confirm. The preview shows whether the finish must
 * wait for confirmation and whether the park reported its own end time; a failed or inconsistent
 * preview reports an error and closes the form. All typed input lives in one JSON string held in
 * saveable state and passed to persist after every change, so a draft starting with "{" restores
 * it. Validity is recomputed on each recomposition and gates the submit button, and the click
 * handler checks dates and amounts again before saving.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

@Composable
fun DayCompletionForm(
    state: ProductSnapshot,
    shift: Shift,
    now: Long,
    busy: Boolean,
    close: () -> Unit,
    error: (String) -> Unit,
    draft: String?,
    persist: (String) -> Unit,
    save: (DayCompletion) -> Unit
) {
    // A shift that already has an end time cannot be finished again, so the form closes itself
    // once per shift id and draws nothing.
    if (shift.endedAt != null) {
        LaunchedEffect(shift.id) { close() }
        return
    }
    val ui = unifiedIncomeUi()
    val unifiedSource = state.unified
    val unified = unifiedSource !== null
    val waiting = UnifiedInteraction.waiting(unifiedSource, shift.id)
    // The preview is recomputed only when the unified source or shift changes. runCatching turns a
    // throwing confirm into a failed result instead of crashing composition; with no unified
    // source, or with an interaction already waiting, the result is a successful null.
    val previewAttempt = remember(unifiedSource, shift.id) {
        runCatching {
            if (unifiedSource !== null && waiting === null) UnifiedShiftActions.confirm(
                unifiedSource,
                UnifiedInteraction.command(unifiedSource, "finish", shift.id, now),
                now
            ) else null
        }
    }
    // Keying the effect on the failed result makes the error and close fire once, not on every
    // recomposition.
    if (previewAttempt.isFailure) {
        LaunchedEffect(previewAttempt) {
            error(previewAttempt.exceptionOrNull()?.message ?: "Данные изменились. Откройте завершение заново")
            close()
        }
        return
    }
    val preview = previewAttempt.getOrNull()
    // Confirmation is awaited only when nothing was waiting before, but the previewed state has a
    // waiting interaction for this shift after the finish command.
    val awaitingConfirmation = waiting === null &&
        preview?.value?.let { UnifiedInteraction.waiting(it, shift.id) } !== null
    // End time reported by the park API for this shift, if the API closed it.
    val apiEnd = preview?.value?.toJson()?.rows("shifts")
        ?.single { it.id("id") == shift.id }
        ?.let { row ->
            row.optionalNumber("endedAt")?.takeIf {
                // endedAt is taken only when the row carries a "finish" boundary of origin "api";
                // otherwise apiEnd stays null and the local clock is used.
                row.rows("boundaries").any { boundary ->
                    boundary.string("kind") == "finish" && boundary.string("origin") == "api"
                }
            }
        }
    // The reported end must lie within the shift and after every pause.
    if (apiEnd !== null && !(apiEnd in shift.startedAt..now && shift.pauses.all { interval ->
            interval.start <= apiEnd && (interval.end ?: interval.start) <= apiEnd
        })
    ) {
        // The effect is keyed on the shift and apiEnd, so the conflict message is shown once per
        // distinct pair.
        LaunchedEffect(shift, apiEnd) {
            error("Время окончания конфликтует с изменениями смены. Проверь время смены.")
            close()
        }
        return
    }
    // These snapshots are taken the first time a shift id is seen. Later changes to the shift, the
    // save callback or the day book do not reach the form until the id changes.
    val initialShift = remember(shift.id) { shift }
    val onSave = remember(shift.id) { save }
    val book = remember(shift.id) { requireNotNull(state.dayBook) }
    // Saveable, so the chosen end time survives recreation instead of drifting forward with now.
    val end = rememberSaveable(shift.id) { apiEnd ?: now }
    // Dates the shift covers when cut at end, in the order StandaloneDays.split returns them.
    val workDays = remember(shift.id) { StandaloneDays.split(initialShift, end).map(DayWork::day) }
    // Adds the date of end in the book's zone when the income UI has data for it, then removes
    // duplicates and sorts, so a date with park income but no work time still gets a row.
    val days = remember(shift.id) {
        (workDays + listOfNotNull(
            ui?.forDay(OutsideOperations.today(end, book.zone))?.day
        )).distinct().sorted()
    }
    // In unified mode, dates where manual income does not apply get no income field. Outside
    // unified mode every date is an income date.
    val manualDays = if (unified)
        days.filterNot { UnifiedPresentation.manualApplicable(requireNotNull(unifiedSource), it) }.toSet()
    else emptySet()
    val incomeDays = days.filterNot { it in manualDays }
    // A finish counts as partial in unified mode when an interaction is already waiting or any
    // date has park income data; this selects the header text.
    val partialFinish = unified && (waiting !== null || days.any {
        ui?.forDay(it) !== null
    })
    // The default draft prefills each income date from the book, dividing the stored income by 100
    // with integer division. For example, 123456 becomes "1234". The odometer starts blank.
    var saved by rememberSaveable(shift.id) {
        mutableStateOf(
            draft?.takeIf { it.startsWith("{") } ?: JSONObject().apply {
                put("odo", "")
                incomeDays.forEach { day ->
                    put(
                        "income:$day",
                        book.records.singleOrNull { it.day == day }?.income?.let { (it / 100).toString() } ?: ""
                    )
                }
            }.toString()
        )
    }

    // Every edit rebuilds the whole JSON string and persists it, so the draft held by the caller
    // always matches what is on screen.
    fun change(key: String, value: String) {
        saved = JSONObject(saved).put(key, value).toString()
        persist(saved)
    }

    val values = JSONObject(saved)
    // Despite its name, this is the end odometer reading. It is null while confirmation is awaited
    // or when the text does not parse.
    val income = if (awaitingConfirmation) null else values.optString("odo")
        .let { if (unified) odometerValue(it) else it.toLongOrNull() }
    // In unified mode the odometer is optional and valid when odometerError finds nothing.
    // Otherwise the reading must be present, at least the start reading and below 10,000,000.
    val actualValid = if (unified) awaitingConfirmation || odometerError(
        values.optString("odo"),
        initialShift.startOdometer
    ) === null else income !== null && income in requireNotNull(initialShift.startOdometer) until 10_000_000L
    // Distance in meters. For example, a start of 12000 and an end of 12150 give (12150 − 12000) ×
    // 1000 = 150000.
    val actual = if (actualValid && income !== null && initialShift.startOdometer !== null)
        (income - initialShift.startOdometer) * 1_000 else null
    // A provisional copy of the shift ending at end, with each open pause closed at that moment,
    // so the split can spread the measured distance over dates.
    val infoShift = initialShift.copy(
        endedAt = end,
        endOdometer = income,
        pauses = initialShift.pauses.map { interval ->
            if (interval.end === null) interval.copy(end = end) else interval
        }
    )
    val periods = if (actual !== null) StandaloneDays.split(infoShift, end) else emptyList()
    // Mileage was typed by hand for one of the earlier days.
    val manualTail = workDays.dropLast(1).any { values.has("km:$it") }
    // Hand-entered kilometres accept a comma as the decimal mark and are scaled to meters. "12,5"
    // becomes 12500; "12.3456" has no whole-meter value, so longValueExact throws and the entry
    // becomes null.
    val dayMeters = periods.mapIndexed { index, work ->
        if (index == periods.lastIndex && manualTail) null
        else if (values.has("km:${work.day}")) values.optString("km:${work.day}").replace(',', '.')
            .toBigDecimalOrNull()
            ?.let { runCatching { it.movePointRight(3).longValueExact() }.getOrNull() }
        else work.meters
    }.toMutableList()
    // The last day gets whatever is left of the total mileage.
    if (manualTail && dayMeters.isNotEmpty()) {
        // For example, with 150000 m in total and 60000 m typed for the first day, the last day
        // gets 90000. If any earlier entry is unreadable, the last day becomes null.
        dayMeters[dayMeters.lastIndex] = if (dayMeters.dropLast(1).all { it !== null })
            actual!! - dayMeters.dropLast(1).filterNotNull().sum()
        else null
    }
    // When days are split by hand, each day must be known and non-negative. A negative remainder
    // means the typed days exceed the total.
    val metersValid = !manualTail || dayMeters.all { it !== null && it >= 0L }

    // The header text shows one of four cases, checked in order: an ordinary finish, waiting for
    // confirmation, an end time reported by the park, or a provisional time.
    ShiftForm("Завершение смены", busy, close, spacing = 24.dp) {
        Text(
            when {
                !partialFinish -> "Укажи доход и пробег — Азимут рассчитает, сколько осталось чистыми."
                awaitingConfirmation -> "Окончание — ожидается"
                apiEnd !== null -> "Окончание — ${timeLabel(apiEnd, book.zone)}"
                else -> "Время предварительное"
            },
            color = muted,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            days.forEach { date ->
                val dayUi = ui?.forDay(date)
                // Income entry accepts at most seven digits and rejects other characters, so only
                // whole rubles can be typed.
                if (date in incomeDays) {
                    DesignField(
                        (if (ui?.forDay(date) !== null) "Ручной доход" else "Доход") + " за " +
                                date.format(
                                    DateTimeFormatter.ofPattern(
                                        "d MMMM",
                                        Locale.forLanguageTag("ru-RU")
                                    )
                                ),
                        values.optString("income:$date"),
                        { text ->
                            if (text.length <= 7 && text.all { it.isDigit() }) change("income:$date", text)
                        },
                        Modifier.fillMaxWidth(),
                        Modifier.testTag("finish-income:$date"),
                        enabled = !busy,
                        keyboard = KeyboardType.Number,
                        unit = "₽",
                        singleLine = true
                    )
                }
                // Per-date park information. The labelled park amount appears here only when there
                // are several dates; a single date gets it below the hints.
                if (unified && dayUi !== null) {
                    if (dayUi.manualApplicable && dayUi.periods.isNotBlank()) Text(
                        "Вручную за день: ${dayUi.periods}. После комиссий.",
                        color = muted, fontSize = 13.sp, lineHeight = 19.sp
                    )
                    if (days.size > 1) {
                        ParameterRow(
                            if (days.size > 1) "Через парк · " + date.format(
                                DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU"))
                            ) else "Через парк",
                            dayUi.api?.let { money(it) } ?: "—"
                        )
                    }
                }
            }
            // Incomes already stored for the shown dates. The "already entered" hint uses
            // single(), which runs only when exactly one date is shown.
            val recorded = days.mapNotNull { date -> book.records.singleOrNull { it.day == date }?.income }
            if (!unified) Text(
                if (days.size > 1) "По каждой дате — вся сумма за день после комиссий, до расходов."
                else if (recorded.isNotEmpty()) "Уже внесено ${money(recorded.single())}. Укажи общую сумму за весь день, включая оба выхода."
                else "За весь день, после комиссий и до расходов.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp
            )
            // In unified mode with no income fields, this hint is hidden because there is nothing
            // to leave blank.
            if (!(unified && incomeDays.isEmpty())) Text(
                if (days.any { ui?.forDay(it) !== null }) "Доход парка сюда не включай. Можно указать позже."
                else "Не знаешь доход — оставь поле пустым. Внесёшь позже в истории.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp
            )
            if (unified && days.size == 1 && ui?.forDay(days.single()) !== null) {
                ParameterRow("Через парк", ui?.forDay(days.single())?.api?.let { money(it) } ?: "—")
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (unified) {
                // While confirmation is awaited, the odometer is dimmed, disabled and shown empty,
                // because no reading is sent in that case.
                Box(Modifier.then(if (awaitingConfirmation) Modifier.alpha(0.45f) else Modifier)) {
                    OdometerField(
                        "Пробег в конце смены · необязательно",
                        if (awaitingConfirmation) "" else values.optString("odo"),
                        { change("odo", it) },
                        busy || awaitingConfirmation,
                        if (awaitingConfirmation) null
                        else odometerError(values.optString("odo"), initialShift.startOdometer)
                    )
                }
            } else {
                // Outside unified mode, the reading is required and limited to seven digits, which
                // matches the below-10,000,000 rule used in validation.
                DesignField(
                    "Пробег в конце смены",
                    values.optString("odo"),
                    { text ->
                        if (text.length <= 7 && text.all { it.isDigit() }) change("odo", text)
                    },
                    inputModifier = Modifier.testTag("day-finish-odometer"),
                    enabled = !busy,
                    keyboard = KeyboardType.Number,
                    unit = "км",
                    singleLine = true
                )
            }
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "На старте: ${initialShift.startOdometer?.let { "$it км" } ?: "не указан"}",
                    color = muted,
                    fontSize = 13.sp
                )
                if (actual !== null) Text("За смену: ${dayKm(actual)}", color = accent, fontSize = 13.sp)
            }
        }
        // The split by day is shown only for multi-day shifts, and in unified mode only once a
        // valid distance exists.
        if (workDays.size > 1 && (!unified || actual !== null)) {
            @Composable
            fun mileageField(index: Int, modifier: Modifier) {
                val date = workDays[index]
                // Earlier days show the typed text if any, else the computed meters as kilometres
                // (90000 becomes "90"). The last day is read-only and shows the remainder.
                DesignField(
                    date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU"))),
                    if (index < workDays.lastIndex && values.has("km:$date")) values.optString("km:$date")
                    else dayMeters.getOrNull(index)?.let { BigDecimal.valueOf(it) }?.movePointLeft(3)
                        ?.stripTrailingZeros()?.toPlainString() ?: "",
                    { text -> if (text.length <= 12) change("km:$date", text) },
                    modifier,
                    Modifier.testTag("finish-km:$date"),
                    enabled = !busy && index < workDays.lastIndex,
                    keyboard = KeyboardType.Decimal,
                    unit = "км",
                    singleLine = true
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Пробег по дням")
                Text(
                    if (manualTail) "Указано вручную" else "По рабочему времени · оценка",
                    color = muted,
                    fontSize = 13.sp
                )
                // Fields are laid out two per row, and an odd last field takes the full width.
                workDays.indices.chunked(2).forEach { pair ->
                    if (pair.size == 2) {
                        DesignPair({ mileageField(pair[0], it) }, { mileageField(pair[1], it) })
                    } else {
                        mileageField(pair[0], Modifier.fillMaxWidth())
                    }
                }
            }
        }
        AzimuthButton(
            if (awaitingConfirmation) "Подтвердить завершение" else "Завершить и сохранить",
            {
                try {
                    // The saved end is apiEnd or the click time, not the remembered end used for
                    // the preview.
                    val finishedAt = apiEnd ?: System.currentTimeMillis()
                    // Re-splitting at the real finish time must give the same dates as the ones on
                    // screen; otherwise income and mileage keys would point at the wrong dates.
                    require(StandaloneDays.split(initialShift, finishedAt).map(DayWork::day) == workDays) {
                        "Рабочие даты изменились. Откройте завершение заново"
                    }
                    // Blank fields map to null so income can be added later. Other text goes
                    // through parseRubles.
                    val incomes = incomeDays.associateWith { day ->
                        values.optString("income:$day").takeIf { it.isNotBlank() }?.let { parseRubles(it) }
                    }
                    if (unified) incomeDays.forEach { day ->
                        require(UnifiedPresentation.manualApplicable(requireNotNull(unifiedSource), day)) {
                            "Рабочие даты изменились. Откройте завершение заново"
                        }
                    }
                    // Each given income must lie between 0 and 100,000,000 inclusive in
                    // parseRubles units.
                    incomes.values.filterNotNull().forEach { amount ->
                        require(amount in 0L..100_000_000L) { "Проверьте сумму дохода" }
                    }
                    // While awaiting confirmation no reading is sent. In unified mode it may be
                    // null. Otherwise a missing reading throws and is reported as an error.
                    val odometer = if (awaitingConfirmation) null
                    else if (unified) income
                    else requireNotNull(income)
                    // Day mileage is saved only when entered by hand, pairing each work date with
                    // its meters by position.
                    val mileage = if (manualTail && actual !== null && !awaitingConfirmation)
                        workDays.zip(dayMeters.map { requireNotNull(it) }).toMap()
                    else null
                    onSave(DayCompletion(initialShift, book, finishedAt, odometer, incomes, mileage))
                } catch (e: IllegalArgumentException) {
                    error(e.message ?: "Проверьте доход и пробег")
                }
            },
            Modifier.fillMaxWidth().testTag("shift-submit"),
            !busy && actualValid && metersValid,
            true
        )
        // The closing note is hidden while a confirmation is pending.
        if (!awaitingConfirmation) Text(
            "Результат появится в истории",
            Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
