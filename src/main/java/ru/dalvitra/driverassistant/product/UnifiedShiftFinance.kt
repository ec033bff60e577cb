/*
 * Builds the money summary for one shift from a single snapshot by combining work costs,
 * day-accounting facts, stored orders, outside operations and the shift's manual incomes. Facts
 * tagged "api" for the shift pick which orders and operations count. Operations not folded into an
 * order feed the deductions. Manual periods that overlap the shift make gross and deductions
 * unknown and add a manual gap to the cash on hand.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

internal object UnifiedShiftFinance {
    fun calculate(value: UnifiedSnapshot, id: String, now: Long): UnifiedShiftMoney {
        val source = value.reads.snapshot
        // single throws when no shift, or more than one, has this id.
        val shift = source.shifts.single { it.id == id }
        val fiscal = UnifiedWorkCosts.calculate(value, now)
        val costs = fiscal.shift(id)
        val book = UnifiedDayAccounting.calculate(value, now)
        // Only this shift's facts with source "api" count; their ids are then split into order and
        // operation sets.
        val facts = book.facts.filter { it.shiftId == id && it.source == "api" }
        val orderIds = facts.filter { it.kind == "order" }.map { it.id }.toSet()
        val operationIds = facts.filter { it.kind == "operation" }.map { it.id }.toSet()
        val orders = source.orders.filter { it.incoming.id in orderIds }.map { it.incoming }
        val apiOperations = source.outside.map { it.incoming }
        val included = apiOperations.filter { it.id in operationIds && it.active }
        // Requires includedInOrder to be exactly false, so operations with unknown inclusion
        // (null) never reach the deductions or the other-income total.
        val unlinked = included.filter { it.includedInOrder == false && !it.isUnlinkedLedger() }
        val manualPeriods = UnifiedPeriods(value.toJson().getJSONObject("dayBook"))
        // Each manual period is clipped to the shift, with open ends taken as now. Example: a
        // shift from 10:00 to 14:00 and a manual period open from 13:00 give a 13:00–14:00 window,
        // which has positive active time, so the result is true.
        val manualInside = manualPeriods.periods.any { period ->
            period.source == "manual" && shift.activeBetween(maxOf(shift.startedAt, period.from), minOf(shift.endedAt ?: now, period.until ?: now)) > 0
        }
        fun sum(values: List<BigDecimal?>): BigDecimal? = FinanceAmount.values(values, FinanceGap.API_GROSS_UNKNOWN).known
        fun gross(items: List<OutsideOperation>): BigDecimal = items.sumOf { it.exactGross() }
        fun incomes(category: String): Long = shift.incomes.filter { it.category == category }.sumOf(ManualIncome::amount)
        // A null entry makes the total unknown while manual periods overlap the shift.
        fun deduction(orderPart: (IncomingOrder) -> Long?, operationPart: (OutsideOperation) -> Long?): BigDecimal? =
            sum(orders.map { orderPart(it)?.toBigDecimal() } + unlinked.map { operationPart(it)?.toBigDecimal() } +
                if (manualInside) listOf(null) else emptyList())

        val neededOperations = included.filter { it.includedInOrder == true && (it.kind == "tip" || it.kind == "bonus") }
        val neededByOrder = neededOperations.groupBy { it.orderId }
        // Subtracts tip and bonus operations already counted inside an order from its gross.
        // Example: a gross of 500 with a 50 tip inside gives 450. An order with null gross adds a
        // null part.
        val orderNet = sum(orders.map { order -> order.gross?.toBigDecimal()?.minus(gross(neededByOrder[order.id].orEmpty())) })
        // Tips and bonuses count operations whose inclusion is known, inside or outside an order,
        // and add manual income of the matching category.
        val tipOperations = gross(included.filter { it.kind == "tip" && it.includedInOrder != null })
        val tipIncome = incomes("Чаевые").toBigDecimal()
        val bonusOperations = gross(included.filter { it.kind == "bonus" && it.includedInOrder != null })
        val bonusIncome = incomes("Бонус").toBigDecimal()
        val otherOperations = gross(unlinked.filterNot { it.kind == "tip" || it.kind == "bonus" })
        val otherProviderIncome = shift.incomes.filterNot { it.category == "Чаевые" || it.category == "Бонус" }.sumOf(ManualIncome::amount)
        val orderComponents = orders.map { it.gross?.toBigDecimal() } + unlinked.map { it.exactGross() } + shift.incomes.map { it.amount.toBigDecimal() }
        // Gross counts as complete only without a manual overlap and when every included operation
        // has known inclusion and a classified kind; otherwise a null part is added.
        val grossComplete = !manualInside && included.all { it.includedInOrder != null && it.kind != "unclassified" }
        val orderGross = sum(orderComponents + if (grossComplete) emptyList<BigDecimal?>() else listOf(null))
        val budgetFacts = facts.filter { it.incomeApplicable }
        val broughtIncome = FinanceAmount.sum(
            listOf(FinanceAmount.ZERO) + budgetFacts.map { it.income } + FinanceAmount(shift.incomes.sumOf { it.amount }.toBigDecimal())
        )
        // On-hand becomes unknown when manual periods or income-applicable facts exist but there
        // are no manual incomes and no applicable fact has a known income.
        val broughtBalance = broughtIncome.copy(
            known = if ((manualInside || facts.any { it.incomeApplicable }) && shift.incomes.isEmpty() &&
                facts.none { it.incomeApplicable && it.income.known != null }
            ) null else broughtIncome.known,
            gaps = broughtIncome.gaps + if (manualInside) setOf(FinanceGap.MANUAL_UNKNOWN) else emptySet(),
        )
        val outsideSum = FinanceAmount.sum(listOf(FinanceAmount.ZERO) + facts.map { it.costs })
        val serviceDays = fiscal.days.flatMap { day -> day.work }.filter { it.shiftId == id }
        val today = OutsideOperations.today(now, shift.config.zone)
        // With orders, tax is excluded only if every order excludes it; with none, the shift's
        // patent tax status decides.
        val tax = if (orders.isNotEmpty()) {
            orders.all { it.excludesTax() }
        } else shift.config.taxStatus == "patent"

        // meters stays null when no matching day reports meters. The result is preliminary when
        // costs are preliminary, a gap exists, or a service day is today or later. apiApplicable
        // checks the period at the shift start, then any overlapping api period.
        return UnifiedShiftMoney(
            gross = orderGross,
            fare = orderNet,
            tips = tipOperations + tipIncome,
            bonuses = bonusOperations + bonusIncome,
            extra = otherOperations + otherProviderIncome.toBigDecimal(),
            service = deduction({ it.aggregator }, { it.aggregator }),
            park = deduction({ it.park }, { it.park }),
            withheldTax = deduction({ it.withheldTax() }, { it.tax }),
            unpaidTax = deduction({ it.dueTax() }, { it.unpaidTax }),
            onHand = broughtBalance,
            workCosts = costs,
            apiCosts = outsideSum,
            workMillis = shift.activeBetween(shift.startedAt, shift.endedAt ?: now),
            meters = if (serviceDays.mapNotNull { it.meters }.isEmpty()) null
            else serviceDays.mapNotNull { it.meters }.sum(),
            preliminary = costs.preliminary || broughtBalance.gaps.isNotEmpty() || outsideSum.gaps.isNotEmpty() ||
                serviceDays.any { it.day >= today },
            apiApplicable = manualPeriods.at(shift.startedAt)?.source == "api" ||
                manualPeriods.periods.any { it.source == "api" && shift.activeBetween(maxOf(shift.startedAt, it.from), minOf(shift.endedAt ?: now, it.until ?: now)) > 0L },
            taxExcluded = tax,
        )
    }
}
