/*
 * Rebuilds the per-day earnings list from a unified snapshot that holds a legacy archive, and
 * merges it with the days already in the list. It gathers every date that has shift income,
 * accepted outside operations with no shift, recurring cost charges, insurance months, existing
 * entries or completed orders with no shift. For each of these dates it takes the analytics totals
 * for that day, then adds the on-hand amount and due tax of those orders. Each shift's work time
 * and odometer mileage are appended to the day's work list.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

object UnifiedHistory {
    fun days(value: UnifiedSnapshot, current: List<DayEarnings>): List<DayEarnings> {
        // If the archive cannot be read, the current list is returned unchanged. Past this point a
        // null state or a null config throws.
        val archive = UnifiedLegacy.read(value.toJson()) ?: return current
        val snapshot = requireNotNull(UnifiedLegacyFinance.state(value))
        val zone = requireNotNull(snapshot.config).zone
        // The archive date in the snapshot's zone is both a candidate for the earliest day and the
        // anchor of the cost-charge range.
        val revoked = OutsideOperations.today(archive.archivedAt, zone)
        val incomeDays = snapshot.shifts.map { OutsideOperations.today(it.startedAt, zone) }
        val outsideIncomeDays = snapshot.outside.filter { it.acceptedShiftId == null }.mapNotNull { it.accepted }
            .mapNotNull { snapshot.financialOperation(it) }.filter { it.active }.mapNotNull { snapshot.financialDay(it) }
        val legacyRoot = value.toJson().getJSONObject("legacyArchive")
        // Only ownership rows whose releasedAcceptance is not null count. Their ids let an order
        // that has no acceptance still be taken as a completed order.
        val activeLegacy = legacyRoot.rows("ownership").filterNot { it.isNull("releasedAcceptance") }
            .map { it.id("id") }.toSet()
        val completedOrders = snapshot.orders.filter {
            // Orders that carry a shiftId are left out. Only orders with no shift are added on top
            // of the model totals later.
            it.shiftId == null && (it.accepted != null || activeLegacy.contains(it.incoming.id))
        }.mapNotNull { snapshot.financialOrder(it.incoming) }.filter { it.completedAt != null }
            .groupBy { OutsideOperations.today(requireNotNull(it.completedAt), zone) }
        // min() cannot fail on an empty list, because revoked is always one of its elements.
        val costDays = RecurringCosts
            .charges(
                snapshot.categories,
                (incomeDays + outsideIncomeDays + snapshot.categories.flatMap { it.rules }
                    .map { LocalDate.parse(it.first) } + revoked).min(),
                revoked.plusDays(1),
                revoked,
            )
            .map { it.day }
        // Each insurance month is placed on its last day.
        val insuranceDays = InsuranceLedger.months(snapshot, archive.archivedAt).map { YearMonth.parse(it.month).atEndOfMonth() }
        val existing = current.associateBy { it.day }
        // distinct and sorted give each day once, in ascending order.
        return (incomeDays + outsideIncomeDays + costDays + insuranceDays + existing.keys + completedOrders.keys)
            .distinct()
            .sorted()
            .map { day ->
        val model = AnalyticsModel.totals(
            snapshot,
            AnalyticsModel.period("day", day),
            archive.archivedAt,
        )
        val ordersForDay = completedOrders[day].orEmpty()
        val orderOnHand = ordersForDay.mapNotNull { it.knownOnHand() }.fold(BigDecimal.ZERO) { sum, item -> sum + item }
        val orderTax = ordersForDay.mapNotNull { it.dueTax() }.sum().toBigDecimal()
        // The day is marked incomplete if any order lacks gross, aggregator, park or withheld tax.
        // It is marked preliminary if any order's due tax is unknown.
        val orderTaxIncomplete = ordersForDay.any { order -> order.gross == null || order.aggregator == null || order.park == null || order.withheldTax() == null }
        val orderTaxPreliminary = ordersForDay.any { it.dueTax() == null }
        val income = model.onHand + orderOnHand
        val outgoing = model.costs + orderTax
        val orderIncomeKnown = ordersForDay.any { it.gross != null }
        val bonusIncomeKnown = model.shifts.any { shift ->
            shift.reportedIncome != null ||
                shift.incomes.isNotEmpty() ||
                ShiftProjection.orders(snapshot, shift).mapNotNull { snapshot.financialOrder(it) }
                    .any { it.gross != null } ||
                shift.bonuses.mapNotNull { snapshot.financialOperation(it) }.let { bonuses ->
                    bonuses.any { it.active && it.includedInOrder == false && it.knownOnHand() != null }
                }
        }
        // Принятые внесменные операции, отнесённые к этому дню, тоже дают известный доход.
        val unbatchedBonusIncomeKnown = snapshot.outside.filter { it.acceptedShiftId == null }.mapNotNull { it.accepted }
            .mapNotNull { snapshot.financialOperation(it) }
            .any {
                it.active &&
                    it.source != "manual" &&
                    !it.isUnlinkedLedger() &&
                    it.includedInOrder == false &&
                    snapshot.financialDay(it) == day &&
                    it.knownOnHand() != null
            }
        // Example: model clean 1000, order on-hand 300 and order tax 50 give clean 1250. The tax
        // is added under "Налог к уплате" only when it is not zero.
        val totalsResult = model.copy(
            onHand = income,
            costs = outgoing,
            incomplete = model.incomplete || orderTaxIncomplete || orderTaxPreliminary,
            expenses = if (orderTax.signum() == 0) model.expenses else model.expenses + ("Налог к уплате" to ((model.expenses["Налог к уплате"] ?: BigDecimal.ZERO) + orderTax)),
            clean = model.clean + orderOnHand - orderTax,
            incomeIncomplete = model.incomeIncomplete || orderTaxIncomplete,
            incomeKnown = if (ordersForDay.isEmpty()) {
                // With no orders on this day, the model's own incomeKnown stays in place.
                model.incomeKnown
            } else {
                orderIncomeKnown || bonusIncomeKnown || unbatchedBonusIncomeKnown
            },
            costsPreliminary = model.costsPreliminary || orderTaxPreliminary,
        )
        // Для каждой смены дня добавляем отработанное время и пробег по одометру, если он известен.
        val realWork = totalsResult.shifts.map { unified ->
            val shift = ShiftProjection.calculate(snapshot, unified, archive.archivedAt)
            // The mileage source depends on whether known meters exist, and the last amount is
            // always zero.
            DayWork(
                unified.id,
                day,
                OrderAttribution.workMillis(snapshot, unified, archive.archivedAt),
                shift.knownMeters,
                if (shift.knownMeters == null) DayMileageSource.UNKNOWN else DayMileageSource.ODOMETER,
                BigDecimal.ZERO,
            )
        }
        // A day missing from current starts empty. The new work entries are appended after any
        // existing ones.
        val existingDay = existing[day]
            ?: DayEarnings(day, emptyList(), null, null, DayCosts(day))
        existingDay.copy(
            legacy = totalsResult,
            work = (existingDay.work + realWork),
        )
        }
    }
}
