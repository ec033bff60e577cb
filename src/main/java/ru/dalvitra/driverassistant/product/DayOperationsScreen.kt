/*
 * Renders a driver's earnings history as two Compose screens: a day-by-day operations list and a
 * detail view of one day's income. DayOperationsScreen sorts the days newest first. For each day
 * it emits a date header, an optional income row, a review notice and that day's shift events.
 * When a unified snapshot exists it also emits unassigned orders and active fleet API operations
 * dated to that day, and it collects entries with no date at the end. DayIncomeScreen combines the
 * manual record with park income for a single day. Both screens read the same unifiedIncomeUi
 * lookup and share the dayIncomeStatus label. Wherever events are turned into local days,
 * state.dayBook must be non-null, because it is force-unwrapped.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R
import java.math.BigDecimal
import java.time.LocalDate

@Composable
fun DayOperationsScreen(
    state: ProductSnapshot, days: List<DayEarnings>, busy: Boolean, modifier: Modifier,
    back: () -> Unit, income: (LocalDate) -> Unit, operation: (String, String) -> Unit, expense: () -> Unit,
    order: (String) -> Unit = {}, apiOperation: (String) -> Unit = {},
    reviewIncome: (UnifiedIncomeDay) -> Unit = { income(it.day) }
) {
    // When ui is null, no review notice is shown.
    val ui = unifiedIncomeUi()
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("История операций", modifier = Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = back, content = { NavIcon(R.drawable.az_design_trip, "Назад") })
        }
        Text("v0.56.19", modifier = Modifier.padding(horizontal = 16.dp), color = muted, fontSize = 12.sp)
        LazyColumn(modifier = Modifier.weight(1f).testTag("day-operations"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Every item key carries the day or an entity id, so keys stay unique across the whole
            // lazy list even though each day adds several items.
            days.sortedByDescending { it.day }.forEach { day ->
                ui?.forDay(day.day)
                item(key = "date:" + day.day) { Text(day.day.format(dayDateFormat), color = muted, fontSize = 14.sp) }
                if (day.hasCurrent) item(key = "income:" + day.day) {
                    Box(Modifier.testTag("day-income-row:" + day.day), contentAlignment = Alignment.TopStart) {
                    LedgerRow(
                        "Доход за день",
                        when {
                            // Park-only days show "Через парк" whatever the manual amount is.
                            // Otherwise the manual amount decides the label. The displayed sum
                            // prefers the unified known income over the manual Long, and falls
                            // back to "—" when neither exists.
                            day.unified != null && !day.unified.manualApplicable -> "Через парк"
                            else -> dayIncomeStatus(day.income?.amount, !day.incomePreliminary)
                        },
                        (day.unified?.income?.known ?: day.income?.amount?.let(BigDecimal::valueOf))?.let(::money) ?: "—", "", positive,
                        R.drawable.az_design_wallet
                    ) { income(day.day) }
                    }
                }
                // A null review, or one that does not need review, adds no item.
                val review = ui?.reviewForDay(day.day)
                if (review?.needsReview == true) item(key = "review:" + day.day) {
                    UnifiedReviewNotice(review) { reviewIncome(review) }
                }
                // Shifts that also exist in the legacy snapshot only show their payments and income here.
                state.shifts.flatMap { shift -> shift.history(state).filterNot { event -> state.legacy?.shifts?.any { it.id == shift.id } == true && event !is ShiftEvent.Payment && event !is ShiftEvent.Income }.map { shift.id to it } }.filter { (_, event) -> event.at?.let { OutsideOperations.today(it, state.dayBook!!.zone) } == day.day }.sortedByDescending { (_, event) -> event.at }.forEach { (id, event) ->
                    item(key = event.key) { ShiftEventRow(event, state.dayBook!!.zone, order, { operation(id, it) }, apiOperation) }
                }
                // Unassigned orders and fleet API operations are listed only when a unified
                // snapshot is present.
                if (state.unified != null) {
                    // An order is placed by the local day of completedAt in the dayBook zone.
                    // Orders without completedAt fall to the undated section below.
                    UnifiedPresentation.unassignedOrders(state)
                        .filter { it.incoming.completedAt?.let { value -> OutsideOperations.today(value, state.dayBook!!.zone) } == day.day }
                        .forEach { entry ->
                            item(key = "unassigned:" + entry.incoming.id) {
                                ShiftEventRow(ShiftEvent.PartialOrder(entry.incoming), state.dayBook!!.zone, order, {}, apiOperation)
                            }
                        }
                    // Maps order id to completion time. An operation whose orderId is missing from
                    // this map, or whose order is not completed, gets no date. accruedAt is used
                    // only when orderId is null. Example: orderId "A" with A completed at 23:30 is
                    // listed on that local day. An orderId with no completion goes to the undated
                    // section.
                    val completionDays = state.orders.associate { it.incoming.id to it.incoming.completedAt }
                    // An operation linked to an order is dated by the order's completion, otherwise by its accrual.
                    state.outside
                        .filter { it.incoming.source == "yandex_fleet" && it.incoming.active }
                        .filter { entry -> (entry.incoming.orderId?.let(completionDays::get) ?: entry.incoming.accruedAt.takeIf { entry.incoming.orderId == null })?.let { value -> OutsideOperations.today(value, state.dayBook!!.zone) } == day.day }
                        .forEach { entry ->
                            item(key = "api-operation:" + entry.incoming.id) {
                                // API operations are shown as Bonus events, with a no-op
                                // shift-operation callback because they belong to no shift.
                                ShiftEventRow(ShiftEvent.Bonus(entry.incoming), state.dayBook!!.zone, order, {}, apiOperation)
                            }
                        }
                }
            }
            // The undated section is built once, after all days. It uses the same dating rule as
            // the per-day filter, so each entry appears either under a day or here. Dated entries
            // whose day is not in days appear in neither place.
            if (state.unified != null) {
                // Unassigned orders that have no completion time.
                val undated = UnifiedPresentation.unassignedOrders(state).filter { it.incoming.completedAt == null }
                val completionDays = state.orders.associate { it.incoming.id to it.incoming.completedAt }
                // Same source, active and date rules as the per-day operation filter, keeping only
                // operations whose resolved date is null.
                val apiOperations = state.outside.filter { entry -> entry.incoming.source == "yandex_fleet" && entry.incoming.active && (entry.incoming.orderId?.let(completionDays::get) ?: entry.incoming.accruedAt.takeIf { entry.incoming.orderId == null }) == null }
                // The header appears only when at least one undated order or operation exists.
                if (undated.isNotEmpty() || apiOperations.isNotEmpty()) item(key = "undated") { Text("Даты не сохранены приложением", color = muted, fontSize = 14.sp) }
                undated.forEach { entry -> item(key = "undated-order:" + entry.incoming.id) { ShiftEventRow(ShiftEvent.PartialOrder(entry.incoming), state.dayBook!!.zone, order, {}, apiOperation) } }
                apiOperations.forEach { entry -> item(key = "undated-operation:" + entry.incoming.id) { ShiftEventRow(ShiftEvent.Bonus(entry.incoming), state.dayBook!!.zone, order, {}, apiOperation) } }
            }
            // Adding an expense requires at least one shift and no operation in progress.
            item { Button(expense, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 52.dp), enabled = !busy && state.shifts.isNotEmpty()) { NavLabel(R.drawable.az_design_receipt, "Добавить расход") } }
        }
    }
}
/**
 * A null amount always gives "Не указан", whatever confirmed is. For example, (1500, false) gives
 * "Предварительный" and (1500, true) gives "Подтверждён".
 */
fun dayIncomeStatus(amount: Long?, confirmed: Boolean): String =
    if (amount == null) "Не указан" else if (confirmed) "Подтверждён" else "Предварительный"

@Composable
fun DayIncomeScreen(day: LocalDate, record: DayRecord?, busy: Boolean, modifier: Modifier, back: () -> Unit, edit: () -> Unit, delete: () -> Unit, reviewIncome: (UnifiedIncomeDay) -> Unit = { edit() }) {
    // When ui is null, unified and review are both null and the screen shows only the manual
    // record.
    val ui = unifiedIncomeUi()
    // The unified entry counts as this day's data only where unified.day equals day.
    val unified = ui?.forDay(day)
    val review = ui?.reviewForDay(day)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("Доход", back)
        LazyColumn(modifier = Modifier.testTag("detail-list"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The hero amount uses unified.total(manual income) when the unified entry matches
            // this day, and otherwise the manual income converted to BigDecimal. The badge marks
            // the day as park-sourced only when manual entry does not apply.
            item { Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Доход за день", fontSize = 20.sp, fontWeight = FontWeight.Bold); HeroAmount(((if (unified?.day == day) unified.total(record?.income) else record?.income?.let(BigDecimal::valueOf)))?.let(::money) ?: "—", true, 48f, positive); Text(day.format(dayDateFormat), color = muted, fontSize = 14.sp); OriginBadge(unified != null && !unified.manualApplicable, if (unified?.day == day) "Вручную и через парк" else "Введено вручную"); UnifiedReviewNotice(review) { review?.let(reviewIncome) } } }
            // The status counts as confirmed only if the record is confirmed, the unified entry is
            // not preliminary and no review is pending. Park-only days always read "Через парк".
            item { OriginalCard { if (unified?.day == day) { if (unified.manualApplicable) ParameterRow("Вручную", record?.income?.let(::money) ?: "Не указан"); ParameterRow("Через парк", unified.api?.let(::money) ?: "—") } else ParameterRow("Тип операции", "Доход за день"); ParameterRow("Дата", day.format(dayDateFormat)); ParameterRow("Статус", if (unified != null && !unified.manualApplicable) "Через парк" else dayIncomeStatus(record?.income, record?.confirmed == true && unified?.preliminary != true && review?.needsReview != true)) } }
            // Edit and delete are offered only when manual income applies to the day.
            if (unified == null || unified.manualApplicable) item { AzimuthButton(if (unified?.day == day) "Изменить ручной доход" else "Редактировать", edit, modifier = Modifier.fillMaxWidth(), enabled = !busy) }
            // Delete also needs an existing manual income to remove.
            if (unified == null || unified.manualApplicable) item { AzimuthButton(if (unified?.day == day) "Удалить ручной доход" else "Удалить операцию", delete, modifier = Modifier.fillMaxWidth(), enabled = !busy && record?.income != null, labelColor = negative) }
        }
    }
}
