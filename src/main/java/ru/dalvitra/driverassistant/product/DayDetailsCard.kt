/*
 * Renders one day's earnings card: the net result, the income and cost rows, pause, work and
 * mileage totals, that day's shifts with their pauses, and breakdowns of incomes, commissions and
 * work expenses. DayDetailsCard gets the money breakdown from DayDetailMoney.calculate and turns
 * the day into a millisecond window using the configured zone. A shift is shown whole when there
 * is no day book or the shift is legacy; otherwise its times, pauses and income are clipped to
 * that window. The private helpers format the rows, and DayTimeWarning adds a per-shift time check
 * with its own dialog.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.max
import kotlin.math.min

import ru.dalvitra.driverassistant.R

/**
 * `now` is the current epoch millis and stands in as the end of any open shift or pause. `open`
 * receives a shift id from a row tap, or a problem target from the time dialog. `operations` is
 * optional and only becomes a tap action when the day needs it. `busy` disables that tap.
 */
@Composable
fun DayDetailsCard(
    state: ProductSnapshot,
    day: LocalDate,
    daily: DayEarnings?,
    totals: AnalyticsTotals,
    now: Long,
    busy: Boolean,
    open: (String) -> Unit,
    operations: ((LocalDate) -> Unit)?,
    showHourly: Boolean = false
) {
    // Holds the day's amounts (gross, income rows, service and park commissions, other deductions,
    // work costs and their totals) that the lower sections render.
    val money = DayDetailMoney.calculate(state, day, totals, now)
    // Throws when the snapshot has no config, so the card can only be shown once a time zone is
    // configured.
    val zone = requireNotNull(state.config).zone
    // Local midnight of `day` as epoch millis; together with dayEnd it forms the half-open window
    // [dayStart, dayEnd). Using atStartOfDay keeps DST days correct, so a 23-hour day gives a
    // window of 82,800,000 ms.
    val dayStart = day.atStartOfDay(ZoneId.of(zone)).toInstant().toEpochMilli()
    val dayEnd = day.plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant().toEpochMilli()
    // Total pause time for the day. Each pause ends at its own end, else the shift end, else now.
    // It is capped at the shift end (or now) and, for clipped shifts, cut to the day window; a
    // negative span counts as 0. Example: on a day-book shift, a pause from 23:50 to 00:20 adds 10
    // minutes to the first day.
    val pauseMillis = totals.shifts.sumOf { shift ->
        val legacy = state.legacy?.shifts?.any { legacyShift ->
            legacyShift.id == shift.id
        } == true
        // A shift is counted whole when no day book exists or the legacy snapshot contains a shift
        // with the same id. The same rule is repeated per row below and must stay in step with it.
        val whole = state.dayBook == null || legacy
        shift.pauses.sumOf { pause ->
            val end = pause.end ?: shift.endedAt ?: now
            (min(end, min(shift.endedAt ?: now, if (whole) Long.MAX_VALUE else dayEnd)) -
                max(pause.start, if (whole) 0L else dayStart)).coerceAtLeast(0L)
        }
    }
    // BoxWithConstraints is used only to read maxWidth for the compact decision.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Compact mode needs both the hourly variant and a width under 328dp. It shrinks padding,
        // the hero amount and the fonts throughout.
        val compactPhone = showHourly && maxWidth < 328.dp
        OriginalCard(Modifier, if (compactPhone) 16.dp else 20.dp) {
            Text(text = "Чистыми за день", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            // Shows an em dash when income is unknown. The amount turns red only when clean is
            // strictly below zero, so zero stays green.
            HeroAmount(
                value = if (totals.incomeKnown) money(totals.clean) else "—",
                size = if (compactPhone) 38f else 42f,
                color = if (totals.clean < BigDecimal.ZERO) costRed else earnedGreen
            )
            // The status line appears only when daily data exists and the totals are marked
            // incomplete.
            daily?.takeIf { totals.incomplete }?.let { data ->
                Text(dayStatus(data), color = muted, fontSize = 12.sp)
            }
            if (showHourly) {
                DetailAmount(
                    label = "Чистыми в час",
                    amount = daily?.netPerHour,
                    color = earnedGreen,
                    compactPhone = compactPhone
                )
            }
            DetailAmount("До удержаний", money.gross, earnedGreen, compactPhone)
            // unifiedIncomeUi may return null, in which case no review is ever requested.
            val incomeAccess = unifiedIncomeUi()?.reviewForDay(day)
            // The tap target exists only when a callback was passed and either the day has current
            // data or income review is needed. The chevron below appears under the same condition.
            val operationsClick = operations?.takeIf {
                daily?.hasCurrent == true || incomeAccess?.needsReview == true
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("day-income-access")
                    .then(
                        if (operationsClick == null) {
                            Modifier
                        } else {
                            // While busy the row is not clickable, but the chevron still shows.
                            Modifier.clickable(enabled = !busy) { operationsClick(day) }
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f)) {
                    DetailAmount(
                        "Доход на руки",
                        if (totals.incomeKnown) totals.onHand else null,
                        earnedGreen,
                        compactPhone
                    )
                }
                if (operationsClick != null) {
                    Icon(
                        painter = painterResource(R.drawable.az_profile_chevron),
                        contentDescription = "История операций за день",
                        modifier = Modifier.size(18.dp),
                        tint = muted
                    )
                }
            }
            // Costs are negated for display, so a known 350 appears as -350; an unknown amount
            // stays null and shows an em dash.
            DetailAmount(
                "Все расходы и удержания",
                money.allCosts.copy(known = money.allCosts.known?.negate()),
                costRed,
                compactPhone
            )
            DetailDivider()
            // Prefers the day-level work time; otherwise it sums OrderAttribution.workMillis over
            // every shift listed for the day.
            val workMillis = totals.dayWorkMillis
                ?: totals.shifts.sumOf { shift -> OrderAttribution.workMillis(state, shift, now) }
            // An em dash replaces the distance when meters are unknown.
            val distance = totals.knownMeters?.let(::distanceLabel) ?: "—"
            val dayStatistics = listOf(
                "Паузы" to compactDuration(pauseMillis),
                "Работа" to compactDuration(workMillis),
                "Пробег" to distance
            )
            // Three layouts for the same three statistics: stacked label/value rows when compact,
            // equal columns in the hourly variant, and SmallMetric tiles otherwise.
            if (compactPhone) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    dayStatistics.forEach { (label, value) ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                label,
                                modifier = Modifier.weight(1f),
                                color = muted,
                                fontSize = 11.sp,
                                lineHeight = 17.sp
                            )
                            Text(
                                value,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            } else if (showHourly) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    dayStatistics.forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                label,
                                color = muted,
                                fontSize = 11.sp,
                                lineHeight = 17.sp
                            )
                            Text(
                                value,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    SmallMetric(
                        "Паузы",
                        compactDuration(pauseMillis),
                        Modifier.weight(1f)
                    )
                    SmallMetric(
                        "Работа",
                        compactDuration(workMillis),
                        Modifier.weight(1f)
                    )
                    SmallMetric(
                        "Пробег",
                        distance,
                        Modifier.weight(1f)
                    )
                }
            }
            DetailDivider()
            if (compactPhone) {
                // FlowRow lets "На руки" wrap under the heading on narrow screens instead of
                // squeezing it.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "Рабочие интервалы",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 26.sp
                    )
                    Text("На руки", color = muted, fontSize = 12.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Рабочие интервалы",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    Text(text = "На руки", color = muted, fontSize = 12.sp)
                }
            }
            // The heading is still drawn when there are no shifts; only this message is added.
            if (totals.shifts.isEmpty()) {
                Text("В этот день смен не было", color = muted, fontSize = 14.sp)
            }
            // Computed once per composition and only when unified accounting exists. Only clipped
            // shifts use it for their income.
            val unifiedFacts = state.unified?.let {
                UnifiedDayAccounting.calculate(it, now).facts
            }
            // Newest shift first; a divider goes between rows but not above the first.
            totals.shifts.sortedByDescending { shift -> shift.startedAt }.forEachIndexed { index, shift ->
                if (index > 0) {
                    HorizontalDivider(color = Color(0xFF29282F))
                }
                // This is null when the day has no daily data, and an empty list when daily data
                // has no entries for this shift. The meters and work fallbacks below treat these
                // two cases differently.
                val details = daily?.work?.filter { work -> work.shiftId == shift.id }
                val legacyShift = state.legacy?.shifts?.any { legacy ->
                    legacy.id == shift.id
                } == true
                val wholeShift = state.dayBook == null || legacyShift
                // For a clipped shift the start moves to midnight when it began the previous day.
                val start = if (wholeShift) {
                    shift.startedAt
                } else {
                    max(shift.startedAt, dayStart)
                }
                val shiftEnd = shift.endedAt ?: now
                // An open shift runs to now; for a clipped shift the end is also capped at dayEnd.
                val visibleEnd = if (wholeShift) {
                    shiftEnd
                } else {
                    min(shiftEnd, dayEnd)
                }
                // Only whole shifts can span days. When OutsideOperations.today gives different
                // values for the start and the visible end, the row shows shiftDateRange instead
                // of times.
                val spansDays = wholeShift &&
                    OutsideOperations.today(shift.startedAt, zone) !=
                    OutsideOperations.today(visibleEnd, zone)
                val shiftTiming = if (spansDays) {
                    shiftDateRange(shift, short = false)
                } else {
                    "${timeLabel(start, zone)}–${
                        when {
                            shift.endedAt == null && visibleEnd == now -> "сейчас"
                            !wholeShift && visibleEnd == dayEnd -> "24:00"
                            else -> timeLabel(visibleEnd, zone)
                        }
                    }"
                }
                // A whole shift shows its on-hand amount unless the shift reports incomplete data.
                // A clipped shift adds the day's income-applicable facts from source "api" to
                // manual incomes created that day. Example: facts 1200 and 300 with manual 500
                // give 2000. An unknown facts sum with manual 500 gives 500. No facts and manual 0
                // give null, shown as an em dash. Without unified accounting the income is always
                // null.
                val shiftIncome = if (wholeShift) {
                    shift.displayFinances(now).onHand.takeUnless { shift.displayIncomplete() }
                } else unifiedFacts?.let { facts ->
                    val externalIncome = facts.filter { fact ->
                        fact.day == day &&
                            fact.shiftId == shift.id &&
                            fact.incomeApplicable &&
                            fact.source == "api"
                    }
                    val manual = BigDecimal.valueOf(
                        shift.incomes
                            .filter { income ->
                                OutsideOperations.today(
                                    income.createdAt,
                                    zone
                                ) == day
                            }
                            .sumOf { income -> income.amount }
                    )
                    // Falls back to the manual amount only when it is non-zero, so an unknown API
                    // total with no manual income stays null.
                    if (externalIncome.isNotEmpty() || manual.signum() != 0) {
                        FinanceAmount.sum(externalIncome.map { fact -> fact.income })
                            .known
                            ?.plus(manual)
                            ?: manual.takeIf { amount -> amount.signum() != 0 }
                    } else {
                        null
                    }
                }
                // The whole block, including pauses and the warning, opens this shift when tapped.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { open(shift.id) }
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            shiftTiming,
                            fontSize = when {
                                compactPhone -> 14.sp
                                showHourly -> 15.sp
                                else -> 16.sp
                            },
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            shiftIncome?.let(::money) ?: "—",
                            color = earnedGreen,
                            fontSize = if (compactPhone) 14.sp else 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Icon(
                            painterResource(R.drawable.az_profile_chevron),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = muted
                        )
                    }
                    // Per-day work details replace the shift-wide mileage even when they carry no meters
                    val meters = details?.mapNotNull { work ->
                        work.meters
                    }?.takeIf { values ->
                        values.isNotEmpty()
                    }?.sum() ?: shift.displayMeters(now).takeIf { details == null }
                    // A shift with no daily entry but with daily data present sums an empty list,
                    // so it shows 0 work and, via the rule above, a dash for distance.
                    val work = details?.sumOf { item ->
                        item.workMillis
                    } ?: shift.displayWorkMillis(now)
                    Text(
                        "Работа ${compactDuration(work)} · ${meters?.let(::distanceLabel) ?: "—"}",
                        color = muted,
                        fontSize = 12.sp
                    )
                    // Rendered for every shift row, whether whole or clipped.
                    DayTimeWarning(state, shift, open)
                    // Only pauses that overlap the shift's visible window are listed; a pause's
                    // end is first capped at the shift end (or now).
                    shift.pauses
                        .filter { pause ->
                            val pauseEnd = pause.end ?: shift.endedAt ?: now
                            pause.start < visibleEnd &&
                                min(pauseEnd, shift.endedAt ?: now) > start
                        }
                        .forEach { pause ->
                            val pauseEnd = pause.end ?: shift.endedAt ?: now
                            // The start label is clipped to the visible start. The end label is
                            // "24:00" when a clipped pause reaches midnight, the capped end time
                            // when either the pause or the shift has ended, and "сейчас" for a
                            // running pause in an open shift.
                            val time = "${timeLabel(max(start, pause.start), zone)}–${
                                when {
                                    !wholeShift && min(pauseEnd, shift.endedAt ?: now) >= dayEnd -> {
                                        "24:00"
                                    }

                                    pause.end != null || shift.endedAt != null -> timeLabel(
                                        min(pauseEnd, shift.endedAt ?: pauseEnd),
                                        zone
                                    )

                                    else -> "сейчас"
                                }
                            }"
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    "Пауза $time",
                                    color = muted,
                                    fontSize = 12.sp,
                                    modifier = Modifier.weight(1f)
                                )
                                // The duration is clipped to [start, visibleEnd], so it agrees
                                // with the per-day pause total above for clipped shifts.
                                Text(
                                    compactDuration(
                                        (min(visibleEnd, min(pauseEnd, shift.endedAt ?: now)) -
                                            max(start, pause.start)).coerceAtLeast(0L)
                                    ),
                                    color = accent,
                                    fontSize = 12.sp
                                )
                            }
                        }
                }
            }
            DetailDivider()
            DetailHeading("Доходы", compactPhone)
            money.income.forEach { row ->
                DetailAmount(
                    row.label,
                    row.amount,
                    if (row.extra) incomeBlue else earnedGreen,
                    compactPhone
                )
            }
            DetailDivider()
            DetailAmount("Всего до удержаний", money.gross, earnedGreen, compactPhone)
            DetailDivider()
            DetailHeading("Комиссии и удержания", compactPhone)
            // Percentages are labelled against gross only when gross is both known and complete.
            val grossBase = money.gross.known
            val deductionBaseTitle = if (grossBase == null || !money.gross.complete) {
                "Сумма до удержаний неизвестна"
            } else {
                "Проценты от ${money(grossBase)} до удержаний"
            }
            Text(deductionBaseTitle, color = muted, fontSize = 12.sp)
            // Each deduction row shows its share of gross next to the label.
            DetailExpense("Комиссия сервиса", money.service, money.gross, compactPhone)
            // Component rows are indented and marked with a 1dp vertical line drawn behind them
            // along the left edge.
            if (money.components.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            drawLine(
                                color = Color(0xFF62616A),
                                start = Offset.Zero,
                                end = Offset(0f, size.height),
                                strokeWidth = 1.dp.toPx()
                            )
                        }
                        .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    money.components.forEach { row ->
                        DetailExpense(row.label, row.value, money.gross, compactPhone)
                    }
                }
            }
            DetailExpense("Комиссия парка", money.park, money.gross, compactPhone)
            money.otherDeductions.forEach { deduction ->
                DetailExpense(
                    deduction.label,
                    deduction.value,
                    money.gross,
                    compactPhone
                )
            }
            DetailDivider()
            DetailExpense("Всего удержано", money.deductions, money.gross, compactPhone)
            DetailDivider()
            DetailHeading("Расходы на работу", compactPhone)
            // Work expenses use the amount after commissions as their percentage base, and are
            // titled only when that amount is known and complete.
            val afterCommissionBase = money.afterCommissions.known
            val workExpenseBaseTitle =
                if (afterCommissionBase == null || !money.afterCommissions.complete) {
                    "Сумма после комиссий неизвестна"
                } else {
                    "Проценты от ${money(afterCommissionBase)} после комиссий"
                }
            Text(
                workExpenseBaseTitle,
                color = muted,
                fontSize = 12.sp
            )
            money.work.forEach { (label, value) ->
                DetailExpense(label, value, money.afterCommissions, compactPhone)
            }
            DetailDivider()
            DetailExpense("Всего за работу", money.workTotal, money.afterCommissions, compactPhone)
        }
    }
}

/**
 * When the shift has a time issue, shows a button that opens an explanation dialog. Otherwise,
 * when the time is provisional, shows a short note. The dialog flag is remembered per shift id, so
 * it resets when the composable switches to another shift.
 */
@Composable
private fun DayTimeWarning(snapshot: ProductSnapshot, shift: Shift, open: (String) -> Unit) {
    val issue = unifiedTimeIssue(snapshot, shift)
    val dialog = remember(shift.id) { mutableStateOf(false) }
    if (issue != null) {
        TextButton(
            onClick = { dialog.value = true },
            contentPadding = PaddingValues(0.dp),
            content = checkTimeButtonLabel
        )
    } else if (unifiedTimeProvisional(snapshot, shift.id)) {
        Text(
            "Время предварительное",
            color = muted,
            fontSize = 12.sp
        )
    }
    // The dialog only draws while an issue exists. If the issue disappears, nothing shows even
    // though the flag may remain true.
    if (dialog.value) {
        issue?.let { problem ->
            AppAlertDialog(
                onDismissRequest = { dialog.value = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            dialog.value = false
                            open(problem.target)
                        },
                        content = checkTimeOpenShiftButtonLabel
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { dialog.value = false },
                        content = checkTimeCloseButtonLabel
                    )
                },
                title = checkTimeDialogTitle,
                text = {
                    Text(problem.explanation + "\n\n" + problem.instruction)
                }
            )
        }
    }
}

@Composable
private fun DetailHeading(title: String, compactPhone: Boolean) {
    Text(
        title,
        fontSize = when {
            compactPhone -> 18.sp
            else -> 20.sp
        },
        fontWeight = FontWeight.Bold,
        lineHeight = if (compactPhone) 26.sp else 28.sp
    )
}

@Composable
private fun DetailDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 8.dp),
        color = Color(0xFF29282F)
    )
}

/**
 * Appends the amount's percentage of `base` to the label when amountPercent returns one, then
 * negates the amount for display. A stored negative value, such as a refund, becomes positive and
 * green: -50 shows as 50 in green, while 120 shows as -120 in red. Unknown amounts use red and a
 * dash.
 */
@Composable
private fun DetailExpense(
    label: String,
    amount: FinanceAmount,
    base: FinanceAmount,
    compactPhone: Boolean
) {
    val value = amountPercent(amount, base)?.let { percentage -> " $percentage" }.orEmpty()
    val knownAmount = amount.known
    DetailAmount(
        label = "$label$value",
        amount = amount.copy(known = amount.known?.negate()),
        color = if ((knownAmount?.signum() ?: 0) < 0) earnedGreen else costRed,
        compactPhone = compactPhone
    )
}

/**
 * Forwards only the known value; whether the amount is complete does not affect the row.
 */
@Composable
private fun DetailAmount(
    label: String,
    amount: FinanceAmount,
    color: Color,
    compactPhone: Boolean
) = DetailAmount(label, amount.known, color, compactPhone)

/**
 * The label takes the remaining width while the amount is capped at 126dp, so long labels wrap
 * rather than pushing the amount off the row.
 */
@Composable
private fun DetailAmount(
    label: String,
    amount: BigDecimal?,
    color: Color,
    compactPhone: Boolean
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f)
        )
        // A null amount is shown as an em dash rather than zero.
        Text(
            text = amount?.let(::money) ?: "—",
            color = color,
            fontSize = when {
                compactPhone -> 13.sp
                else -> 14.sp
            },
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            modifier = Modifier.widthIn(max = 126.dp)
        )
    }
}
