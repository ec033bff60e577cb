package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import java.math.BigDecimal

@Composable
internal fun ShiftUpdatesDialog(
    p: ShiftUpdatesPreview,
    busy: Boolean,
    dismiss: () -> Unit,
    refresh: () -> Unit,
    assign: () -> Unit,
    apply: () -> Unit,
    transfer: (Map<String, String>) -> Unit
) {
    val zone = p.before.config.zone
    val close = remember(busy, dismiss) { { if (!busy) dismiss() } }
    // Apply is enabled only when nothing is running and p.after is non-null, so there must be a
    // computed result of the whole update set before it can be applied. The outside-dismiss path
    // goes through close, which ignores the request while busy.
    AppAlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = apply, enabled = !busy && p.after != null) {
                Text("Применить")
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !busy) { Text("Закрыть") }
        },
        title = { Text("Обновить данные смены") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(date(p.before.startedAt, zone))
                // The count adds order entries and bonus accruals, so 3 changed orders and 2
                // bonuses show 5.
                Text("Обновлений: ${p.entries.size + p.bonuses.size}. Изменения применяются только всем набором.")
                OrderUpdates(p = p, busy = busy, transfer = transfer)
                BonusUpdates(p)
                // The two branches exclude each other: with no entries and no bonuses only the
                // empty message is shown, even if p.issues is not empty. The time-based assignment
                // button appears only when there are updates and at least one issue.
                if (p.entries.isEmpty() && p.bonuses.isEmpty()) {
                    Text("Нет обновлений этой смены")
                } else if (p.issues.isNotEmpty()) {
                    Text("Сначала устраните все проблемы. Итоги смены остаются прежними.")
                    Text(
                        "Неполные данные требуют исправления источником. Границы смены и паузы автоматически не меняются."
                    )
                    TextButton(onClick = assign, enabled = !busy) { Text("Назначить по времени") }
                }
                // ShiftUpdateTotals returns at once when p.after is null, so the totals appear
                // only when Apply can be pressed.
                ShiftUpdateTotals(p)
                TextButton(onClick = refresh, enabled = !busy) { Text("Повторить сравнение") }
            }
        }
    )
}

@Composable
internal fun BonusUpdates(p: ShiftUpdatesPreview) {
    val zone = p.before.config.zone
    p.bonuses.forEach { accrual ->
        val fundShift = p.fund
            ?.shifts
            ?.find { candidate -> candidate.bonuses.any { bonus -> bonus.id == accrual.incoming.id } }
        // With p.fund present, the destination is the fund shift whose bonuses hold this incoming
        // id, or null when none does, which dayPlace shows as outside shifts. Without p.fund, the
        // destination is computed from the source with the pending transfers already applied to
        // its orders, so it reflects any orders moved in this dialog.
        val destination = if (p.fund != null) {
            fundShift?.id
        } else {
            ShiftBonuses.destination(
                p.source.copy(
                    orders = p.source.orders.map { order ->
                        p.transfers[order.incoming.id]?.let { shiftId -> order.copy(shiftId = shiftId) } ?: order
                    }
                ),
                accrual.incoming
            )
        }
        // The config used for the destination is looked up in this order: fund shift, destination
        // shift in the source, source config, then before config.
        val currentConfig = fundShift?.config
            ?: p.source.shifts.find { entry -> entry.id == destination }
                ?.config
            ?: p.source.config
            ?: p.before.config
        val patentDestination = currentConfig.taxStatus == "patent"
        // The accepted side is judged by the shift it was accepted into, not by the destination.
        // It is false when accepted is null, because the null result of the chain is not equal to
        // true.
        val sourcePatent = accrual.accepted?.let {
            p.source.shifts.find { entry -> entry.id == accrual.acceptedShiftId }
                ?.config
                ?.taxStatus == "patent"
        } == true
        // Under the patent tax status no tax is withheld or due per operation
        val incoming = if (patentDestination) {
            accrual.incoming.copy(
                tax = 0L,
                unpaidTax = 0L
            )
        } else {
            accrual.incoming
        }
        // Each side is zeroed on its own, so a bonus moved from a patent shift to a non-patent one
        // shows zero tax before and the real tax after.
        val accepted = if (sourcePatent) {
            accrual.accepted?.copy(
                tax = 0L,
                unpaidTax = 0L
            )
        } else {
            accrual.accepted
        }
        // Bonuses with source yandex_fleet keep their own title; every other source shows a
        // generic label.
        Text(
            if (incoming.source == "yandex_fleet") {
                incoming.title
            } else {
            "Бонус · отдельное начисление"
            }
        )
        // The before date falls back from accruedAt to day and then to the "not counted" text. The
        // after date falls back from accruedAt to day.
        Text(
            "Начислен: " +
                "${accepted?.accruedAt?.let { value -> date(value, zone) } ?: accepted?.day ?: "Не учтён"} → " +
                (incoming.accruedAt?.let { value -> date(value, zone) } ?: incoming.day)
        )
        incoming.deliveredAt?.let { value ->
            Text("Получен приложением: ${date(value, zone)}")
        }
        Text(
            "Учёт: ${if (accepted == null) "Пока не учтён" else p.dayPlace(accrual.acceptedShiftId)} → " +
                p.dayPlace(destination)
        )
        Text(
            "Начислено: ${accepted?.exactGross()?.let(::money) ?: "Не учтено"} → " +
                money(incoming.exactGross())
        )
        Text(
            "Агрегатор: ${bonusCash(incoming, accepted?.aggregator?.toBigDecimal())} → " +
                bonusCash(incoming, incoming.aggregator?.toBigDecimal())
        )
        Text("Парк: ${bonusCash(incoming, accepted?.park?.toBigDecimal())} → ${bonusCash(incoming, incoming.park?.toBigDecimal())}")
        // The tax lines are hidden whenever the destination is patent, even if the accepted side
        // carried tax.
        if (!patentDestination) {
            Text("Налог удержан: ${bonusCash(incoming, accepted?.tax?.toBigDecimal())} → ${bonusCash(incoming, incoming.tax?.toBigDecimal())}")
            Text("Налог к уплате: ${bonusCash(incoming, accepted?.unpaidTax?.toBigDecimal())} → ${bonusCash(incoming, incoming.unpaidTax?.toBigDecimal())}")
        }
        // yandex_fleet bonuses use knownOnHand and knownClean; other sources use onHand and clean,
        // on both sides alike.
        Text(
            "На руки: ${bonusCash(incoming, if (incoming.source == "yandex_fleet") accepted?.knownOnHand() else accepted?.onHand())} → " +
                bonusCash(incoming, if (incoming.source == "yandex_fleet") incoming.knownOnHand() else incoming.onHand())
        )
        Text(
            "Чистый доход: ${bonusCash(incoming, if (incoming.source == "yandex_fleet") accepted?.knownClean() else accepted?.clean())} → " +
                bonusCash(incoming, if (incoming.source == "yandex_fleet") incoming.knownClean() else incoming.clean())
        )
        if (incoming.includedInOrder == true) Text("Уже включён в стоимость заказа. Повторно не прибавляется.")
        Text("Не изменяет число поездок, средний чек и лучшую поездку.")
        // Bonus issues are keyed with a "bonus:" prefix, while order issues use the bare order id
        // in the same map.
        p.issues["bonus:${incoming.id}"]?.let { issue ->
            Text(issue, color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider()
    }
}

/**
 * A null amount reads as a dash for yandex_fleet bonuses and as "no data" for any other source.
 */
private fun bonusCash(bonus: OutsideOperation, value: BigDecimal?): String =
    value?.let(::money) ?: if (bonus.source == "yandex_fleet") "—" else "Нет данных"

/**
 * A null id means outside any shift. An id missing from source.shifts gives the not-found text.
 * Otherwise the result is the shift's start date in that shift's own zone.
 */
private fun ShiftUpdatesPreview.dayPlace(id: String?): String =
    id
        ?.let { shiftId ->
            source.shifts.find { shift -> shift.id == shiftId }
                ?.let { shift -> date(shift.startedAt, shift.config.zone) }
                ?: "Смена не найдена"
        }
        ?: "Вне смен"

/**
 * When transfer is null, as by default, orders are shown read-only with no transfer buttons.
 */
@Composable
internal fun OrderUpdates(
    p: ShiftUpdatesPreview,
    busy: Boolean,
    transfer: ((Map<String, String>) -> Unit)? = null
) {
    val zone = p.before.config.zone
    p.entries.forEach { entry ->
        val old = entry.accepted
        val new = entry.incoming
        Text("Заказ ${new.id}")
        Text("Статус: ${status(old)} → ${status(new)}")
        val oldRoute = old?.route
        val newRoute = new.route
        // The route block appears only when the routes differ and at least one side has stops. An
        // old null route and a new empty list differ but are skipped.
        if (old?.route != new.route && (!oldRoute.isNullOrEmpty() || newRoute.isNotEmpty())) {
            val oldText = oldRoute?.takeIf { route -> route.isNotEmpty() }?.joinToString(" → ") ?: "Не передан"
            Text("Маршрут до: $oldText")
            val newText = new.route.takeIf { route -> route.isNotEmpty() }?.joinToString(" → ") ?: "Не передан"
            Text("Маршрут после: $newText")
        }
        Text(
            "Получен: ${old?.receivedAt.timeText(zone)} → ${new.receivedAt.timeText(zone)}"
        )
        Text(
            "Завершён/отменён: ${old?.completedAt.timeText(zone)} → ${new.completedAt.timeText(zone)}"
        )
        Text("Начислено: ${cash(old?.gross)} → ${cash(new.gross)}")
        Text("Агрегатор: ${cash(old?.aggregator)} → ${cash(new.aggregator)}")
        Text("Парк: ${cash(old?.park)} → ${cash(new.park)}")
        Text("Налог удержан: ${cash(old?.tax)} → ${cash(new.tax)}")
        Text("Налог к уплате: ${cash(old?.unpaidTax)} → ${cash(new.unpaidTax)}")
        Text("Пробег, м: ${old?.meters ?: "Нет данных"} → ${new.meters ?: "Нет данных"}")
        p.issues[new.id]?.let { issue ->
            Text(issue, color = MaterialTheme.colorScheme.error)
        }
        // Transfer controls are offered only for orders that were already accepted into a shift.
        if (entry.accepted != null && transfer != null) {
            // A pending transfer in p.transfers overrides the shift the entry currently sits in.
            val currentShiftId = p.transfers[new.id] ?: entry.shiftId
            val currentShift = p.source.shifts.find { shift -> shift.id == currentShiftId }
            Text("Смена назначения: ${currentShift?.let { date(it.startedAt, it.config.zone) }}")
            // A target shift must differ from the entry's own shift and must fully contain the
            // order. For example, a shift from 10:00 to 18:00 accepts an order received at 12:00
            // and finished at 12:30, but not one received at 09:50. An open shift counts up to
            // p.now, and orders lacking either time get no targets.
            val available = p.source.shifts.filter { shift ->
                shift.id != entry.shiftId &&
                    new.receivedAt != null &&
                    new.completedAt != null &&
                    new.receivedAt >= shift.startedAt &&
                    new.completedAt <= (shift.endedAt ?: p.now)
            }
            available.forEach { target ->
                val move = remember(p, transfer, new, target) {
                    { transfer(p.transfers + (new.id to target.id)) }
                }
                // Because the original shift is never a target, going back to it is done only
                // through the reset button below.
                TextButton(
                    onClick = move,
                    enabled = !busy && currentShiftId != target.id
                ) {
                    Text("Перенести в смену ${date(target.startedAt, target.config.zone)}")
                }
            }
            if (new.id in p.transfers) {
                val reset = remember(p, transfer, new) {
                    { transfer(p.transfers - new.id) }
                }
                TextButton(onClick = reset, enabled = !busy) { Text("Вернуть исходное назначение") }
            }
        }
        HorizontalDivider()
    }
}

/**
 * A null order, or any status outside the three listed, reads as "not counted".
 */
private fun status(order: IncomingOrder?): String =
    when (order?.status) {
        "completed" -> "Выполнен"
        "cancelled" -> "Отменён"
        "in_progress" -> "В процессе"
        else -> "Не учтён"
    }

private fun Long?.timeText(zone: String): String =
    this?.let { value -> date(value, zone) } ?: "Нет данных"

private fun cash(value: Long?): String = value?.let(::money) ?: "Нет данных"

@Composable
internal fun ShiftUpdateTotals(p: ShiftUpdatesPreview) {
    val zone = p.before.config.zone
    if (p.after == null) return
    // The before allocation uses the stored source; the after allocation uses ShiftUpdates.apply
    // on the source, a result computed only for display here. Totals are computed per shift, so a
    // shift with no changes of its own can still show a different clean income, which the loop at
    // the end lists.
    val beforeAllocation = ExpenseAllocation.calculate(p.source, p.now)
    val hypotheticalImport = ShiftUpdates.apply(p.source, p)
    val afterAllocation = ExpenseAllocation.calculate(hypotheticalImport, p.now)
    // Each affected id must occur exactly once in both source and fund shifts, because single
    // throws otherwise. p.fund is taken as non-null whenever p.after is.
    p.affected.forEach { id ->
        val before = p.source.shifts.single { shift -> shift.id == id }
        val after = p.fund!!.shifts.single { shift -> shift.id == id }
        Text("Смена ${date(before.startedAt, before.config.zone)} — ${before.endedAt?.let { value -> date(value, before.config.zone) } ?: "Не завершена"}")
        Text("Заказов: ${before.trips.size} → ${after.trips.size}; выполнено: ${before.completedTripCount()} → ${after.completedTripCount()}")
        Text("На руки: ${money(before.onHand())} → ${money(after.onHand())}")
        Text(
            "Расходы: ${money(beforeAllocation.finance(before).costs)} → " +
                "${money(afterAllocation.finance(after).costs)}"
        )
        Text(
            "Чистый доход: ${money(beforeAllocation.finance(before).clean)} → " +
                "${money(afterAllocation.finance(after).clean)}"
        )
        // Both sides are measured against the same p.now, so an open shift's working time grows
        // equally before and after.
        val beforeWork = before.workMillis(p.now)
        val afterWork = after.workMillis(p.now)
        Text("Рабочее время: ${duration(beforeWork)} → ${duration(afterWork)}")
        val beforeMeters = before.trips.sumOf { it.meters }
        val afterMeters = after.trips.sumOf { it.meters }
        Text("Пробег заказов, м: $beforeMeters → $afterMeters; общий: ${before.totalMeters()} → ${after.totalMeters()}")
        if (after.incompleteMileage()) {
            Text("Пробег этой смены неполный. Показания одометра не изменены.")
        }
        HorizontalDivider()
    }
    // The reserve before is recalculated from the source, while the reserve after is read from the
    // precomputed fund.
    val beforeFund = MaintenanceFund.calculate(p.source).available
    val afterFund = p.fund!!.available
    Text("Резерв ТО: ${money(beforeFund)} → ${money(afterFund)}")
    MaintenancePaymentChanges(p.source.shifts, p.fund.shifts)
    // Unaffected shifts are listed only when their clean income actually changes. compareTo
    // ignores BigDecimal scale, so 1.0 and 1.00 count as equal. Shifts that exist only in the fund
    // are skipped, and dates use the dialog's zone rather than each shift's zone.
    p.fund.shifts.filterNot { shift -> shift.id in p.affected }.forEach { afterShift ->
        val beforeShift = p.source.shifts.find { shift -> shift.id == afterShift.id } ?: return@forEach
        val oldFinance = beforeAllocation.finance(beforeShift)
        val newFinance = afterAllocation.finance(afterShift)
        if (oldFinance.clean.compareTo(newFinance.clean) != 0) {
            Text(
                "Чистый доход смены ${date(afterShift.startedAt, zone)}: " +
                    "${money(oldFinance.clean)} → ${money(newFinance.clean)}"
            )
        }
    }
}
