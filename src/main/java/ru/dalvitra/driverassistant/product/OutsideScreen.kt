/*
 * Renders the screen for money operations that fall outside shifts: a period filter with totals, a
 * list of entries, and an editor for manual rent or daily insurance expenses. The screen keeps its
 * own state in rememberSaveable: the filter mode, the anchor date, the edit flag, the open detail,
 * the open insurance month and the draft. The expense draft is a JSON string that is also pushed
 * to the caller through saveDraft under one fixed key. Saving hands the operation to the save
 * callback together with the entry first opened for editing, and the callback's completion lambda
 * resets the editor. A selected fleet item replaces the whole screen with FleetOperationScreen,
 * other selected items open in an alert dialog, and insurance rows open a second dialog built from
 * InsuranceLedger.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Every change goes out through the callback parameters, and busy disables the inputs and makes
 * leave do nothing. When initialWeek is given, it is an ISO day that anchors the period and
 * replaces the starting "all" mode with initialMode.
 */
@Composable
fun OutsideScreen(
    state: ProductSnapshot,
    now: Long,
    busy: Boolean,
    initialWeek: String?,
    back: () -> Unit,
    openShift: (String, String?) -> Unit,
    error: (String) -> Unit,
    saveDraft: (String, String) -> Unit,
    save: (OutsideOperation, OutsideEntry?, String, () -> Unit) -> Unit,
    receive: (OutsideOperation, () -> Unit) -> Unit,
    apply: (OutsideEntry, () -> Unit) -> Unit,
    /** Period filter ("week", "month", otherwise all time) used when [initialWeek] is set. */
    initialMode: String = "week",
) {
    // requireNotNull throws when the snapshot has no config, so this screen can only be shown once
    // a config exists.
    val config = requireNotNull(state.config)
    val zone = config.zone
    // This is the local calendar day of now in the config zone. It is the default day for a new
    // expense and the latest day that can be saved.
    val today = OutsideOperations.today(now, zone)
    // The key is fixed, so only one expense draft exists at a time, whether it is for a new or an
    // existing entry.
    val draftKey = "outside:expense"
    var mode by rememberSaveable { mutableStateOf(if (initialWeek == null) "all" else initialMode) }
    // The anchor day is kept as ISO text and parsed further down. Any day inside a week or month
    // selects that whole period.
    var date by rememberSaveable { mutableStateOf(initialWeek ?: today.toString()) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // This holds an OutsideEntry encoded with OutsideOperations.encode, and it is decoded again on
    // each composition.
    var detail by rememberSaveable { mutableStateOf<String?>(null) }
    var insuranceMonth by rememberSaveable { mutableStateOf<String?>(null) }
    // The draft is restored from the snapshot's drafts when one exists. "{}" means there is no
    // draft, and the presence of "id" is the test for an open one.
    var draft by rememberSaveable { mutableStateOf(state.drafts[draftKey] ?: "{}") }
    // This is non-null only when the detail decodes to an incoming operation whose source is
    // "yandex_fleet".
    val selectedFleetId = detail?.let(OutsideOperations::decode)?.incoming?.takeIf { it.source == "yandex_fleet" }?.id
    // singleOrNull gives null when no entry or more than one entry has that id, and either case
    // counts as no entry.
    val selectedFleetEntry = state.outside.singleOrNull { it.incoming.id == selectedFleetId }
    // The accepted version is preferred over the incoming one, and an inactive result becomes
    // null.
    val selectedFleet = selectedFleetEntry?.let { it.accepted ?: it.incoming }?.takeIf { it.active }

    // Back first closes the editor and only leaves the screen when nothing is being edited. The
    // header arrow and the system back both come here.
    fun leave() {
        if (!busy) if (editing) editing = false else back()
    }

    // Each change parses the draft, sets one key and writes it back, then persists it so it
    // survives recreation.
    fun field(key: String, value: String) {
        if (busy) return
        draft = JSONObject(draft).put(key, value).toString()
        saveDraft(draftKey, draft)
    }

    // The form is built from the entry's accepted operation, or from defaults when there is none:
    // a random UUID, kind "rent", today and an empty amount and comment. Opening an existing entry
    // overwrites any unsaved draft.
    fun edit(entry: OutsideEntry?) {
        // An unsaved new expense is reopened instead of being replaced.
        if (entry == null && JSONObject(draft).has("id") && JSONObject(draft).optString("expected").isEmpty()) {
            editing = true
            return
        }
        val current = entry?.accepted
        draft = JSONObject()
            .put("id", current?.id ?: UUID.randomUUID().toString())
            .put("kind", current?.kind ?: "rent")
            .put("day", current?.day ?: today.toString())
            .put("amount", current?.let { (it.amount / 100).toString() } ?: "")
            .put("comment", current?.comment ?: "")
            .put("expected", entry?.let { OutsideOperations.encode(it) } ?: "")
            .toString()
        // The draft is persisted before the editor opens, so a recreated screen finds the same
        // form.
        saveDraft(draftKey, draft)
        editing = true
    }

    // Fleet operations open in their own screen.
    if (selectedFleet != null) {
        // The config of the shift that accepted the entry is used when there is one, so the zone
        // and the patent flag follow that shift rather than the current config.
        val fleetShift = state.shifts.singleOrNull { it.id == selectedFleetEntry?.acceptedShiftId }
        val fleetConfig = fleetShift?.config ?: requireNotNull(state.config)
        // Closing the fleet screen clears detail, which brings this screen back.
        FleetOperationScreen(selectedFleet, fleetConfig.zone, fleetConfig.taxStatus == "patent", Modifier.fillMaxSize().safeDrawingPadding()) { detail = null }
        // The early return means that the rest of the screen, including its BackHandler and
        // dialogs, is not composed while the fleet screen shows.
        return
    }
    // The detail can name a fleet entry that is gone, duplicated or inactive. Then selectedFleet
    // is null and the dialog below also skips it, because it needs selectedFleetId to be null.
    // Clearing detail here drops that stale selection.
    LaunchedEffect(selectedFleetId, selectedFleet) {
        if (selectedFleetId != null && selectedFleet == null) detail = null
    }
    BackHandler(onBack = ::leave)

    // date is only ever set from initialWeek or from LocalDate.toString, so it is expected to
    // parse. A malformed initialWeek makes parse throw.
    val selectedWeek = LocalDate.parse(date)
    // In week mode any day maps back to its Monday, and in month mode to the first of the month.
    // In "all" mode the period starts at the epoch date.
    val periodStart = when (mode) {
        "month" -> selectedWeek.withDayOfMonth(1)
        "week" -> selectedWeek.with(DayOfWeek.MONDAY)
        else -> LocalDate.of(1970, 1, 1)
    }
    // The end is exclusive: seven days after the Monday, or the first of the next month.
    val periodEnd = when (mode) {
        "month" -> periodStart.plusMonths(1)
        "week" -> periodStart.plusWeeks(1)
        else -> LocalDate.of(9999, 12, 31)
    }
    // Newest first.
    val entries = state.outside.filter { it.acceptedShiftId == null && (it.accepted != null || ShiftBonuses.destination(state, it.incoming) == null) }.filter { e -> listOfNotNull(e.accepted, e.incoming).any { it.active && it.localDay(zone) >= periodStart && it.localDay(zone) < periodEnd } }.sortedWith(compareByDescending<OutsideEntry> { it.accepted?.day ?: it.incoming.day }.thenBy { it.incoming.id })
    // A finalized month is counted in a period only when its last day falls inside it. In week
    // mode, this means the month shows only in the week that holds its last day.
    val insurance = InsuranceLedger.months(state, now).filter { it.finalized && YearMonth.parse(it.month).atEndOfMonth() >= periodStart && YearMonth.parse(it.month).atEndOfMonth() < periodEnd }

    Surface(Modifier.fillMaxSize(), color = background) {
        Column(
            Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).testTag("outside-screen"),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header's back action is leave, so in the editor it closes the form instead of
            // leaving the screen.
            ScreenHeader(if (editing) "Расход вне смены" else "Операции вне смен", ::leave, backInset = 16)
            Column(Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                if (editing) {
                    val form = JSONObject(draft)
                    // Any kind other than "insurance" shows the rent choice as selected.
                    val isInsurance = form.getString("kind") == "insurance"
                    Row(
                        Modifier.fillMaxWidth().selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weights of 83 and 197 split the row at about 30 and 70 percent of its
                        // width.
                        OutsideChoice("Аренда", !isInsurance, !busy, Modifier.weight(83f)) { field("kind", "rent") }
                        OutsideChoice("Страховка за сутки", isInsurance, !busy, Modifier.weight(197f)) { field("kind", "insurance") }
                    }
                    MoneyAmountField(form.getString("amount"), { field("amount", it) }, false, !busy, modifier = Modifier.testTag("outside-amount"))
                    OutsideDateField(form.getString("day"), today, busy) { field("day", it) }
                    OutsideComment(form.getString("comment"), isInsurance, !busy) { field("comment", it) }
                    // A day that cannot be parsed becomes null. This hides the shift warning, and
                    // the check at save reports it.
                    val day = runCatching { LocalDate.parse(form.getString("day")) }.getOrNull()
                    // The day counts as a shift day when it lies within the local start and end
                    // days of any shift, both ends included. A shift that is still open ends at
                    // today. This only shows a warning and does not block saving.
                    val shiftDay = day != null && state.shifts.any { day >= OutsideOperations.today(it.startedAt, zone) && day <= OutsideOperations.today(it.endedAt ?: now, zone) }
                    if (shiftDay || isInsurance) {
                        OutsideCard {
                            if (shiftDay) Text(
                                "В этот день есть смена. Проверьте, не учтён ли этот расход в её итогах.",
                                color = Color(0xFFFFD700),
                                fontSize = 14.sp,
                                lineHeight = 17.sp,
                            )
                            if (isInsurance) Text(
                                "Это отдельная суточная оплата. Не дублируйте месячную страховку.",
                                color = muted,
                                fontSize = 14.sp,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                    AzimuthButton("Сохранить расход", {
                        try {
                            // The day must be between the epoch date and today. A failure throws
                            // IllegalArgumentException, which the catch below passes to error with
                            // this message.
                            require(day != null && day >= LocalDate.of(1970, 1, 1) && day <= today) { "Укажите прошедшую или сегодняшнюю дату" }
                            val expected = form.getString("expected").takeIf { it.isNotEmpty() }?.let { OutsideOperations.decode(it) }
                            save(
                                OutsideOperation(
                                    form.getString("id"),
                                    1 + (expected?.incoming?.revision ?: -1L),
                                    form.getString("kind"),
                                    day.toString(),
                                    parseRubles(form.getString("amount"), false),
                                    "manual",
                                    form.getString("comment"),
                                ),
                                expected,
                                draftKey,
                            ) {
                                // Runs only when save invokes it. It closes the editor and empties
                                // the local draft.
                                editing = false
                                draft = "{}"
                            }
                        } catch (e: IllegalArgumentException) {
                            error(e.message ?: "Проверьте поля")
                        }
                    }, Modifier.fillMaxWidth().testTag("outside-save"), !busy)
                } else {
                    Row(
                        Modifier.fillMaxWidth().selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three filter chips share the row equally.
                        listOf("all" to "Всё", "week" to "Неделя", "month" to "Месяц").forEach { (value, label) ->
                            OutsideChoice(label, mode == value, !busy, Modifier.weight(1f)) { mode = value }
                        }
                    }
                    if (mode != "all") {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Stepping starts from periodStart, so date becomes the Monday or
                            // first day of the previous period. The arrows are hidden in "all"
                            // mode.
                            IconButton({ date = (if (mode == "week") periodStart.minusWeeks(1) else periodStart.minusMonths(1)).toString() }, enabled = !busy) {
                                Text("‹")
                            }
                            Text(
                                outsidePeriodLabel(periodStart, periodEnd, mode == "month"),
                                Modifier.weight(1f),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                lineHeight = 19.sp,
                            )
                            IconButton({ date = (if (mode == "week") periodStart.plusWeeks(1) else periodStart.plusMonths(1)).toString() }, enabled = !busy) {
                                Text("›")
                            }
                        }
                    }
                    // These totals cover only the operations outside shifts in the period.
                    val totals = OutsideOperations.totals(state, periodStart, periodEnd, now)
                    // A shift is placed by its local start day, so a shift that crosses the end of
                    // the period counts toward the period it started in.
                    val periodShifts = state.shifts.filter { OutsideOperations.today(it.startedAt, zone) >= periodStart && OutsideOperations.today(it.startedAt, zone) < periodEnd }
                    // The second card's on-hand total adds each shift's projected on-hand to the
                    // on-hand total outside shifts.
                    val allOnHand = periodShifts.fold(BigDecimal.ZERO) { sum, shift -> sum.add(ShiftProjection.calculate(state, shift, now).finance.onHand) }.add(totals.onHand)
                    val allClean = AnalyticsModel.totals(state, periodShifts, AnalyticsPeriod(periodStart, periodEnd), now).clean
                    OutsideCard {
                        Text(
                            "Вне смен",
                            fontSize = 20.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        OutsideMetric(
                            "На руки",
                            money(totals.onHand),
                            outsideMoneyColor(totals.onHand),
                            "outside-on-hand",
                        )
                        OutsideMetric(
                            "Влияние на чистый доход",
                            signedOperationMoney(totals.clean),
                            outsideMoneyColor(totals.clean),
                            "outside-clean",
                        )
                    }
                    OutsideCard {
                        Text(
                            when (mode) {
                                "week" -> "Всего за неделю"
                                "month" -> "Всего за месяц"
                                else -> "Всего за период"
                            },
                            fontSize = 20.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Включая смены", color = muted, fontSize = 12.sp, lineHeight = 15.sp)
                        OutsideMetric("На руки", money(allOnHand), tag = "outside-all-on-hand")
                        // The ASCII hyphen is replaced with the minus sign U+2212 for display.
                        OutsideMetric("Чистыми", money(allClean).replace("-", "\u2212"), outsideMoneyColor(allClean), "outside-all-clean")
                    }
                    if (totals.incomplete) Text("Итоги неполные: неизвестные суммы не включены в показанную часть расчёта.", color = negative)
                    // Shown whenever the draft has an id. It reopens the saved form without
                    // rebuilding it.
                    if (JSONObject(draft).has("id")) TextButton({ editing = true }, enabled = !busy) {
                        Text("Продолжить расход")
                    }
                    // With a new draft still unsaved, this reopens it instead of starting another.
                    AzimuthButton("Добавить расход", { edit(null) }, Modifier.fillMaxWidth().testTag("outside-add"), !busy)
                    if (entries.isEmpty() && insurance.isEmpty()) Text("Операций вне смен за этот период нет")
                    if (entries.isNotEmpty()) Text("Операции", fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold)
                    entries.forEach { value ->
                        val item = value.accepted ?: value.incoming
                        // Fleet items show a signed amount, and manual items always show as an
                        // expense with a leading minus. Other sources show their on-hand value, or
                        // a placeholder when it is null.
                        val amount = if (item.source == "yandex_fleet") {
                            signedOperationMoney(item.displayAmount())
                        } else if (item.source == "manual") {
                            "\u2212" + money(item.amount)
                        } else {
                            item.onHand()?.let { money(it) } ?: "На руки: нет полных данных"
                        }
                        // Transfers and unclassified items stay white. Manual items use the
                        // negative color, and the rest are colored by the sign of their display
                        // amount, or white when it is null.
                        val amountColor = if (item.kind !in listOf("balance_transfer", "unclassified")) {
                            if (item.source == "manual") negative else item.displayAmount()?.let { outsideMoneyColor(it) } ?: Color.White
                        } else {
                            Color.White
                        }
                        OutsideCard(
                            Modifier.testTag("outside-record:${item.id}").clickable(enabled = !busy, role = Role.Button) {
                                // Manual entries open in the editor. Other entries go to detail,
                                // which becomes the fleet screen for an active fleet item and the
                                // dialog otherwise.
                                if (item.source == "manual") edit(value) else detail = OutsideOperations.encode(value)
                            }
                        ) {
                            Text(item.title, fontSize = 16.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold)
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The year is shown only in "all" mode, where the list can cover
                                // several years. Month names use the Russian locale.
                                val text = (if (item.source == "yandex_fleet") "Яндекс Про · " else "") + item.localDay(zone).format(DateTimeFormatter.ofPattern(if (mode == "all") "d MMM yyyy" else "d MMM", Locale.forLanguageTag("ru-RU")))
                                Text(text, Modifier.weight(0.58f), color = muted, fontSize = 12.sp, lineHeight = 15.sp)
                                Text(
                                    amount,
                                    Modifier.weight(0.42f),
                                    color = amountColor,
                                    fontSize = 16.sp,
                                    lineHeight = 19.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.End,
                                )
                            }
                            // pending marks an incoming version that has not been accepted yet.
                            // The list still shows the accepted version.
                            if (value.pending) Text("Есть обновление · прежние итоги сохранены")
                        }
                    }
                    // Each finalized month in the period gets a row showing its amount outside
                    // shifts. Tapping it opens that month's dialog.
                    insurance.forEach { month -> OutlinedButton({ insuranceMonth = month.month }, enabled = !busy) { Text("Страховка вне смен · ${month.month} · ${money(month.outside)}") } }
                }
            }
        }
    }
    // Only non-fleet details reach this dialog, because fleet details either took over the screen
    // or were cleared.
    detail?.takeIf { selectedFleetId == null }?.let { encoded ->
        val entry = OutsideOperations.decode(encoded)
        // Dismissing is ignored while busy, but the Close button always works.
        AppAlertDialog(
            { if (!busy) detail = null },
            confirmButton = { TextButton({ detail = null }) { Text("Закрыть") } },
            title = { Text(entry.incoming.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    fun value(amount: BigDecimal?) = amount?.let { money(it) } ?: "Нет данных"
                    // The accepted version comes first, and the incoming one follows only when it
                    // is pending. If the entry has no accepted version and nothing pending, no
                    // operation block is shown.
                    listOfNotNull(entry.accepted, entry.incoming.takeIf { entry.pending }).forEachIndexed { index, operation ->
                        Text(if (index == 0 && entry.accepted != null) "Учтено" else "Предлагаемое обновление")
                        Text("Дата начисления: ${operation.day}")
                        Text("Начислено: ${money(operation.amount)}")
                        Text("Комиссии: ${operation.aggregator?.let { money(it) } ?: "Нет данных"} / ${operation.park?.let { money(it) } ?: "Нет данных"}")
                        Text("Налог удержан: ${operation.tax?.let { money(it) } ?: "Нет данных"}; к уплате: ${operation.unpaidTax?.let { money(it) } ?: "Нет данных"}")
                        Text("На руки: ${value(operation.onHand())}; чистый доход: ${value(operation.clean())}")
                        Text(
                            when {
                                operation.includedInOrder == true -> "Включено в стоимость заказа. Повторно не прибавляется."
                                // The waiting note appears only for a pending incoming version
                                // that still has a bonus destination.
                                operation == entry.incoming && entry.pending && ShiftBonuses.destination(state, operation) != null -> "Ожидаем полные данные источника. Начисление обновится автоматически."
                                else -> "Учтено по дате начисления вне смен. Закрытая смена не изменяется."
                            }
                        )
                        if (operation.comment.isNotBlank()) Text(operation.comment)
                    }
                    // The order link appears only when some shift holds a trip with that id.
                    // detail is cleared before navigating.
                    entry.incoming.orderId?.let { orderId ->
                        state.shifts.firstOrNull { shift -> shift.trips.any { it.id == orderId } }?.let { shift ->
                            TextButton({ detail = null; openShift(shift.id, orderId) }, enabled = !busy) { Text("Открыть заказ") }
                        }
                    }
                    // The shift link appears only when the shift still exists in the snapshot.
                    entry.incoming.shiftId?.takeIf { id -> state.shifts.any { it.id == id } }?.let { shiftId ->
                        TextButton({ detail = null; openShift(shiftId, null) }, enabled = !busy) { Text("Открыть смену") }
                    }
                }
            },
        )
    }
    // The month is looked up again in the ledger on each composition. If it is missing, no dialog
    // shows, but insuranceMonth stays set.
    insuranceMonth?.let { selected ->
        InsuranceLedger.months(state, now).firstOrNull { it.month == selected }?.let { month ->
            AppAlertDialog(
                { insuranceMonth = null },
                confirmButton = { TextButton({ insuranceMonth = null }) { Text("Закрыть") } },
                title = { Text("Страховка вне смен · $selected") },
                text = {
                    Text("Стоимость месяца: ${money(month.budget)}\nВ сменах: ${money(month.allocated)}\nОстаток вне смен: ${money(month.outside)}\nИсправляется через доли страховки соответствующих смен.")
                },
            )
        }
    }
}
