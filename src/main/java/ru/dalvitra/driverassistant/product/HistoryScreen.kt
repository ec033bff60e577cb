/*
 * Renders the history screen from a ProductSnapshot. It works either on the unified day book, when
 * the snapshot has one, or on older data built from shifts, recurring charges and accepted outside
 * orders. A selected day is held in saveable state and the picked month in another. While a day is
 * selected, the day view is drawn and the function returns early, so the month list is never
 * composed with it. Closing the day clears that state and reports through back or dayChanged.
 * ShiftEventRow maps each shift event kind to a ledger row with its own colour and click target.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalvitra.driverassistant.R

// Builds the history screen: the day list with its totals when a day is selected, and
// otherwise the list of months with their shifts and charges, plus the empty state.
@Composable
fun HistoryScreen(
    state: ProductSnapshot,
    now: Long,
    busy: Boolean,
    modifier: Modifier,
    open: (String) -> Unit,
    analytics: () -> Unit,
    outside: () -> Unit,
    updates: () -> Unit,
    profile: () -> Unit = {},
    addExpense: (String) -> Unit = {},
    start: () -> Unit = {},
    initialDay: String? = null,
    back: (() -> Unit)? = null,
    dayChanged: (String?) -> Unit = {},
    operations: ((LocalDate) -> Unit)? = null,
    order: (String) -> Unit = {},
    operation: (String, String) -> Unit = { _, _ -> },
    apiOperation: (String) -> Unit = {},
    resultActions: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // requireNotNull throws IllegalArgumentException when the snapshot has no config, so the
    // screen must only be shown after config is loaded.
    var config = requireNotNull(state.config)
    val zone = config.zone
    unifiedIncomeUi()
    val today = OutsideOperations.today(now, zone)
    // Newest shift first; the legacy month list keeps this order through verifiedShifts.
    val shifts = state.shifts.sortedByDescending { it.startedAt }
    // Charges are materialized from the earliest known day (rule start, shift or today).
    val firstDay = (
        state.categories.flatMap { it.rules }.map { LocalDate.parse(it.first) } +
            shifts.map { OutsideOperations.today(it.startedAt, zone) } +
            today
        ).min()
    // The charge range starts at firstDay and is given today.plusDays(1) as its end bound, with
    // today passed again as the reference day.
    val charges = RecurringCosts
        .charges(state.categories, firstDay, today.plusDays(1), today)
    // Non-null only when the snapshot carries a day book; this value decides between the unified
    // branches and the legacy branches below.
    val unifiedDays = state.dayBook?.let { DayAccounting.calculate(state, now) }
    // With a day book, only its days count. Otherwise the dates are the union of shift start days,
    // charge days and the days of active accepted outside orders, deduplicated and sorted newest
    // first.
    val dates = unifiedDays?.let { values -> values.map { it.day }.sortedDescending() } ?: run {
        val shiftDates = shifts.map { OutsideOperations.today(it.startedAt, zone) }
        val chargeDates = charges.map { it.day }
        val orderDates = state.outside
            .mapNotNull { order -> order.accepted?.takeIf { it.active }?.localDay(zone) }
        (shiftDates + chargeDates + orderDates).distinct().sortedDescending()
    }
    // Adding today's month keeps the list non-empty, so months.first() (the latest) and
    // months.last() (the earliest) are always safe. Months with no data in between are absent, so
    // stepping can land on an empty month.
    var months = (dates.map(YearMonth::from) + YearMonth.from(today)).distinct().sortedDescending()
    // Saved across recreation, and it starts on the latest month. The initial value is read only
    // on first composition, so later changes to months do not move it.
    var monthId = rememberSaveable { mutableStateOf(months.first().toString()) }
    // A plain remember, so this flag resets to false on recreation. That sends the summary back to
    // the all-time period.
    var manualMonth = remember { mutableStateOf(false) }
    // Keyed on initialDay, so a different initialDay from the caller replaces whatever day was
    // open.
    var day = rememberSaveable(initialDay) { mutableStateOf(initialDay) }

    // Clears the selection and then notifies the caller. back?.invoke() yields Unit when back is
    // set, so dayChanged("") runs only when back is null, and it reports an empty string rather
    // than null.
    fun closeDay() {
        day.value = null
        back?.invoke() ?: dayChanged("")
    }

    // Enabled only while a day is open, so system back closes the day view instead of leaving the
    // screen.
    BackHandler(day.value != null) { closeDay() }
    // The day view replaces the month list entirely; the return after it skips the list below.
    day.value?.let { openedDay ->
        val selectedDay = LocalDate.parse(openedDay)
        // This local shadows the analytics callback parameter with the totals for the single
        // selected day, computed over the unified days when they exist.
        val analytics = AnalyticsModel
            .totals(state, AnalyticsModel.period("day", selectedDay), now, unifiedDays)
        BoxWithConstraints(modifier) {
        // True only when result actions are supplied and the width is under 360 dp; it is passed
        // as showHourly to the summary card.
        val narrowUnifiedResult = resultActions != null && maxWidth < 360.dp
        Column(
            Modifier.fillMaxSize(),
            Arrangement.Top,
            Alignment.Start,
        ) {
            val detailsHeader = when {
                resultActions != null -> "Итоги дня"
                else -> "Детали дня"
            }
            ScreenHeader(
                detailsHeader,
                ::closeDay,
            )
            LazyColumn(
                Modifier.weight(1f).testTag("day-list"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The summary card appears only with a day book. Its day entry is null when the
                // book has no entry for the selected day.
                if (unifiedDays != null) {
                    item(key = "unified-summary") {
                        DayDetailsCard(
                            state,
                            selectedDay,
                            unifiedDays.firstOrNull { it.day == selectedDay },
                            analytics,
                            now,
                            busy,
                            open,
                            operations,
                            showHourly = narrowUnifiedResult,
                        )
                        // The caller's result actions are drawn in the same list item, directly
                        // under the summary.
                        resultActions?.let { actions -> Column(content = actions) }
                    }
                }
                // These are shifts whose start falls on the selected day in the config zone, in
                // snapshot order rather than newest first.
                val suffixShifts = state.shifts.filter { OutsideOperations.today(it.startedAt, zone) == selectedDay }
                item("day-shifts") {
                    SectionHeader("Смены")
                    Line(
                        "Открыть сменный учёт",
                        when {
                            // With shifts, the value reads count • on-hand total • costs total,
                            // for example 2 • sum of onHand() • sum of costs(). Tapping opens the
                            // first matching shift and does nothing when there is none.
                            suffixShifts.isEmpty() -> "Без смены"
                            else -> "${suffixShifts.size} • ${money(suffixShifts.sumOf { it.onHand() })} • ${money(suffixShifts.sumOf { it.costs() })}"
                        },
                        R.drawable.az_profile_car,
                    ) { suffixShifts.firstOrNull()?.let { selectedShift -> open(selectedShift.id) } }
                }
                // Rides outside shifts are listed only when there is no day book or it has no days
                // at all.
                if (unifiedDays.isNullOrEmpty()) {
                    // Only accepted operations that are still active count, matched by their local
                    // day in the config zone.
                    val suffixRides = state.outside.filter {
                        it.accepted?.takeIf { suffixRide -> suffixRide.active }?.localDay(zone) == selectedDay
                    }
                    item(key = "day-rides-missing") {
                        SectionHeader("Поездки без смены (${suffixRides.size})")
                    }
                    if (suffixRides.isEmpty()) {
                        item(key = "empty-day-rides") {
                            SectionBody {
                                Text("Поездок без смены нет", color = muted)
                            }
                        }
                    } else {
                        // Keys come from the incoming operation id, and LazyColumn requires each
                        // key in the list to be unique.
                        items(suffixRides, key = { sourceRide -> "day-ride-${sourceRide.incoming.id}" }, contentType = { "day-ride" }) { sourceRide ->
                            OutsideRideRow(
                                sourceRide,
                                zone,
                            )
                            // Reference comparison with the last element puts a divider between
                            // rows but none after the final row.
                            if (sourceRide !== suffixRides.last()) {
                                Line()
                            }
                        }
                    }
                }
            }
        }
    }
        return
    }
    Column(
        modifier,
        Arrangement.Top,
        Alignment.Start,
    ) {
        ScreenHeader("История", null, profile)
        // No dates means no shifts, charges or rides and no day-book days, so the empty state
        // replaces the list.
        var suffixEmpty = dates.isEmpty()
        if (suffixEmpty) {
            CenteredEmpty(
                "Здесь появятся твои смены",
                "Заверши первую смену, чтобы сохранить доход, расходы и чистый заработок.",
                R.drawable.az_design_clock3,
                "Перейти к смене",
                start,
                Modifier.weight(1f),
            )
            // The button to open rides without a shift appears only when OrderAssignment.available
            // returns entries. It is disabled while busy.
            if (OrderAssignment.available(state).isNotEmpty()) {
                AzimuthButton(
                    "Поездки без смены (${OrderAssignment.available(state).size})",
                    updates,
                    Modifier.fillMaxWidth().padding(16.dp),
                    !busy,
                )
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).testTag("history-list"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The month shown always comes from the saved id, so a month change recomposes the
                // whole list for that month.
                var currentMonth = YearMonth.parse(monthId.value)
                var verifiedShifts = shifts
                // True when the picked month is the month containing now in the config zone. It
                // feeds the choice of summary period.
                var suffixCurrent = currentMonth == YearMonth.from(OutsideOperations.today(now, zone))
                item("months") {
                    MonthPickerRow(
                        currentMonth,
                        months.first(),
                        { delta ->
                            manualMonth.value = true
                            // Steps by the delta and clamps it to the earliest and latest known
                            // months. Pressing ‹ on the earliest month therefore stays on it, and
                            // › on the latest stays there.
                            monthId.value =
                                currentMonth
                                    .plusMonths(
                                        delta,
                                    ).coerceIn(months.last(), months.first())
                                    .toString()
                        },
                        { id ->
                            manualMonth.value = true
                            // MonthPickerRow calls this with the latest month, so tapping the
                            // title returns there. Both callbacks mark the month as chosen by
                            // hand.
                            monthId.value = id.toString()
                        },
                    )
                }
                // The unified branch runs only for a non-empty day book. The body ends in an
                // if/else that yields Unit, which is non-null, so the legacy run block executes
                // only when unifiedDays is null or empty.
                unifiedDays?.takeIf(List<DayEarnings>::isNotEmpty)?.let { allDays ->
                    val visibleDays = allDays.filter { YearMonth.from(it.day) == currentMonth }
                    if (visibleDays.isEmpty()) {
                        item("unified-month-empty") {
                            OriginalCard(Modifier.fillMaxWidth()) {
                                Column(
                                    Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("Пустой месяц", fontWeight = FontWeight.Medium)
                                    Text(
                                        "Выберите другой месяц",
                                        color = muted,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    } else {
                        // The summary covers just the picked month only when the user changed
                        // months by hand and the picked month is not the current one. The default
                        // view and a manual return to the current month both show all-time totals.
                        item("unified-month-period") {
                            AnalyticsModel
                                .totals(
                                    state,
                                    if (manualMonth.value &&
                                        !suffixCurrent
                                    ) {
                                        AnalyticsModel.period("month", currentMonth.atDay(1))
                                    } else {
                                        // "all" spans 1970-01-01 up to 9999-12-31, as in OutsideScreen.
                                        AnalyticsPeriod(LocalDate.of(1970, 1, 1), LocalDate.of(9999, 12, 31))
                                    },
                                    now,
                                    allDays,
                                ).let { summary ->
                                    UiCard {
                                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // An unknown work time or distance shows "—" rather
                                            // than dividing by zero.
                                            Line("Доход", money(summary.clean))
                                            Line("В день", summary.average?.let(::money) ?: "—")
                                            Line(
                                                "В час",
                                                summary.dayWorkMillis?.takeIf { it > 0 }?.let { perUnit(summary.clean, 3_600_000, it) } ?: "—",
                                            )
                                            Line(
                                                "В км",
                                                summary.knownMeters?.takeIf { it > 0 }?.let { perUnit(summary.clean, 1_000, it) } ?: "—",
                                            )
                                        }
                                    }
                                }
                        }
                        item("unified-month-days") {
                            SectionHeader("Дни")
                        }
                        // Tapping a day both sets the local selection and reports it, which
                        // switches this screen to the day view on the next composition.
                        items(visibleDays, key = { visibleDay -> "unified-day-${visibleDay.day}" }, contentType = { "unified-day" }) { visibleDay ->
                            UnifiedHistoryRow(
                                visibleDay,
                                zone,
                                { selectedDay ->
                                    day.value = selectedDay.toString()
                                    dayChanged(selectedDay.toString())
                                },
                            )
                        }
                    }
                } ?: run {
                    // Legacy days come from the same union of dates, filtered to the picked month.
                    val legacyDays = dates.filter { YearMonth.from(it) == currentMonth }
                    if (legacyDays.isEmpty()) {
                        item("legacy-month-empty") {
                            OriginalCard(Modifier.fillMaxWidth()) {
                                Column(
                                    Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text("Пустой месяц", fontWeight = FontWeight.Medium)
                                    Text(
                                        "Выберите другой месяц",
                                        color = muted,
                                    )
                                }
                            }
                        }
                    } else {
                        // The legacy month's shifts keep the newest-first order of the sorted
                        // shift list.
                        val monthShifts =
                            verifiedShifts.filter { OutsideOperations.today(it.startedAt, zone).let(YearMonth::from) == currentMonth }
                        item("legacy-month-summary") {
                            OriginalCard(Modifier.fillMaxWidth()) {
                                Column(
                                    Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text("Все смены", fontWeight = FontWeight.Medium)
                                    Text(
                                        "${monthShifts.size} смен • ${money(monthShifts.sumOf { it.onHand() - it.costs() })}",
                                        color = muted,
                                    )
                                }
                            }
                            SectionHeader("Смены")
                        }
                        items(monthShifts, key = { legacyShift -> "shift-${legacyShift.id}" }, contentType = { "shift" }) { legacyShift ->
                            ShiftCard(legacyShift, state, open)
                        }
                        item("legacy-month-days") {
                            SectionHeader("Выплаты")
                        }
                        // DayCard writes the selection itself and then reports the day, so this
                        // lambda only needs to forward it.
                        items(legacyDays, key = { legacyDay -> "legacy-day-$legacyDay" }, contentType = { "legacy-day" }) { legacyDay ->
                            DayCard(legacyDay, state, now, day) {
                                dayChanged(it)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Money per unit: kopecks times the unit over the measured amount, e.g. per hour of work millis.
private fun perUnit(value: BigDecimal, unit: Long, measured: Long): String =
    money(value.multiply(BigDecimal.valueOf(unit)).divide(BigDecimal.valueOf(measured), 0, RoundingMode.HALF_UP))

// A title and value row, clickable when click is given. Without a title and value it is the
// divider between rows.
@Composable
private fun Line(title: String = "", value: String = "", icon: Int? = null, click: (() -> Unit)? = null) {
    // Both strings empty is the divider case; calling Line() with no arguments produces it.
    if (title.isEmpty() && value.isEmpty()) {
        HorizontalDivider(color = Color.White.copy(0.08f))
        return
    }
    // clickable is applied before padding, so the whole padded row responds to taps.
    Row(
        Modifier.fillMaxWidth().let { if (click == null) it else it.clickable(onClick = click) }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the title and
        // value.
        if (icon != null) Icon(painterResource(icon), null, Modifier.size(24.dp), tint = accent)
        Text(title, Modifier.weight(1f), fontSize = 14.sp)
        Text(value, color = muted, fontSize = 14.sp, textAlign = TextAlign.End)
    }
}

@Composable
private fun SectionHeader(text: String) =
    Text(text, Modifier.padding(vertical = 4.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun SectionBody(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), content = content)

@Composable
private fun UiCard(content: @Composable ColumnScope.() -> Unit) = OriginalCard(content = content)

// The picked month between ‹ and ›; a tap on its name goes back to the latest month.
@Composable
private fun MonthPickerRow(month: YearMonth, latest: YearMonth, step: (Long) -> Unit, pick: (YearMonth) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton({ step(-1) }) { Text("‹", fontSize = 20.sp) }
        // LLLL is the standalone month name in the Russian locale, which is lower case, so the
        // first letter is raised to upper case for the title.
        Text(
            month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru-RU")))
                .replaceFirstChar { it.uppercase() },
            Modifier.weight(1f).clickable { pick(latest) },
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        TextButton({ step(1) }) { Text("›", fontSize = 20.sp) }
    }
}

/**
 * Formats as day number, full month name and weekday in Russian, used by the day rows and ride
 * rows.
 */
private val dayFormat = DateTimeFormatter.ofPattern("d MMMM, EEEE", Locale.forLanguageTag("ru-RU"))

// A day of the unified book: its date and net money.
@Composable
private fun UnifiedHistoryRow(day: DayEarnings, zone: String, select: (LocalDate) -> Unit) {
    Panel({ select(day.day) }) {
        // A day whose net is null shows "—" instead of an amount.
        Line(day.day.format(dayFormat), day.net?.let(::money) ?: "—")
    }
}

// A shift: its dates and what stays after costs.
@Composable
private fun ShiftCard(shift: Shift, state: ProductSnapshot, open: (String) -> Unit) {
    Panel({ open(shift.id) }) {
        Line(shiftDateRange(shift, false), money(shift.onHand() - shift.costs()))
    }
}

// A day with charges or shifts: a tap opens its day view.
@Composable
private fun DayCard(day: LocalDate, state: ProductSnapshot, now: Long, selected: MutableState<String?>, changed: (String) -> Unit) {
    // Computes the day total with the three-argument totals call, without passing unified days.
    val clean = AnalyticsModel.totals(state, AnalyticsModel.period("day", day), now).clean
    Panel({
        selected.value = day.toString()
        changed(day.toString())
    }) {
        Line(day.format(dayFormat), money(clean))
    }
}

// An operation outside a shift: its title, day and amount.
@Composable
private fun OutsideRideRow(entry: OutsideEntry, zone: String) {
    // The accepted version of the operation wins; the incoming one is shown only when nothing was
    // accepted.
    val operation = entry.accepted ?: entry.incoming
    Line(
        operation.title,
        operation.localDay(zone).format(dayFormat) + " · " + signedOperationMoney(operation.knownOnHand()),
    )
}

@Composable
fun ShiftEventRow(
    event: ShiftEvent,
    zone: String,
    trip: (String) -> Unit,
    expense: (String) -> Unit,
    bonus: (String) -> Unit
) {
    // Events without a timestamp show a fixed placeholder text instead of a formatted time.
    val time = event.at?.let { date(it, zone) } ?: "Время не указано"
    when (event) {
        is ShiftEvent.Order -> {
            val order = event.value
            // A full order always has gross and on-hand amounts. The route, when present, is
            // joined with arrows and followed by a separator before the charged amount.
            LedgerRow(
                if (order.cancelled) "Отменённый заказ" else "Поездка",
                (order.route.takeIf { it.isNotEmpty() }?.joinToString(" → ")?.plus(" · ") ?: "") +
                    "Начислено ${money(order.gross)}",
                "${money(order.onHand())} на руки",
                time,
                Color(0xFF30D158)
            ) { trip(order.id) }
        }
        is ShiftEvent.PartialOrder -> {
            val order = event.value
            // A partial order may lack gross or on-hand amounts, which then show "—". A cancelled
            // order is detected by its status string.
            LedgerRow(
                if (order.status == "cancelled") "Отменённый заказ" else "Поездка",
                (order.route.takeIf { it.isNotEmpty() }?.joinToString(" → ")?.plus(" · ") ?: "") +
                    "Начислено ${order.gross?.let(::money) ?: "—"}",
                order.knownOnHand()?.let(::money) ?: "—",
                time,
                positive
            ) { trip(order.id) }
        }
        is ShiftEvent.Bonus -> {
            val operation = event.value
            // Operations from the yandex_fleet source show a signed amount, coloured negative when
            // exactGross() is below zero and positive otherwise.
            if (operation.source == "yandex_fleet") {
                LedgerRow(
                    operation.title,
                    "Яндекс Про",
                    signedOperationMoney(operation.knownOnHand()),
                    time,
                    if (operation.exactGross().signum() < 0) negative else positive
                ) { bonus(operation.id) }
            } else {
                // For other bonuses, requireNotNull throws when onHand() is null. A bonus already
                // included in an order says so instead of showing its amount.
                LedgerRow(
                    "Бонус смены",
                    if (operation.includedInOrder == true) "Уже включён в заказ" else "Начислено ${money(operation.amount)}",
                    "${money(requireNotNull(operation.onHand()))} на руки",
                    time,
                    Color(0xFF30D158)
                ) { bonus(operation.id) }
            }
        }
        is ShiftEvent.Payment -> {
            val payment = event.value
            // An energy payment shows its quantity rounded to two places with trailing zeros
            // removed, for example 12.500 becomes 12.5. The unit is litres for fuel and kWh for
            // any other kind.
            val description = payment.energy?.let { "Оплата · ${it.quantity.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()} ${if (it.kind == "fuel") "л" else "кВт⋅ч"}" } ?: payment.paymentDescription()
            // The comment is appended only when it is non-blank and differs from the description,
            // so it is never shown twice.
            LedgerRow(
                payment.label(),
                description + if (payment.comment.isNotBlank() && payment.comment != description) " · ${payment.comment}" else "",
                "−${money(payment.paymentAmount())}",
                time,
                Color(0xFFFF453A)
            ) { expense(payment.id) }
        }
        is ShiftEvent.Income -> {
            val income = event.value
            // A blank income comment falls back to a fixed text. The "income:" prefix lets the
            // shared expense callback tell incomes from payment ids.
            LedgerRow(
                income.category,
                income.comment.ifBlank { "Добавлено вручную" },
                "+${money(income.amount)}",
                time,
                positive
            ) { expense("income:${income.id}") }
        }
    }
}

private fun setSearchText(state: MutableState<String>, later: String) {
    state.value = later
}
private fun setFilterText(state: MutableState<String>, later: String) {
    state.value = later
}
/**
 * These helpers read and write the expanded state of a day shift card through the MutableState
 * passed in.
 */
private fun DayShiftCard_isExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun DayShiftCard_setExpanded(state: MutableState<Boolean>, next: Boolean) { state.value = next }

// Collapses the card before passing the click on.
private fun DayShiftCard_collapse(onToggle: () -> Unit, state: MutableState<Boolean>) {
    DayShiftCard_setExpanded(state, false)
    onToggle()
}
