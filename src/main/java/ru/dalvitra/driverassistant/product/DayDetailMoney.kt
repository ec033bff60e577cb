/*
 * Builds the money breakdown for one day from a product snapshot, that day's timeline events and
 * precomputed analytics totals. calculate collects orders, outside operations and manual income
 * from the timeline. It then splits income into trips, tips, bonuses and other income, and derives
 * service, park and tax deductions. It also produces expense categories and a per-source
 * commission breakdown. Each figure is a FinanceAmount with a known value and a set of gap flags,
 * so a figure whose inputs are not all known carries those gaps alongside it. amountPercent
 * formats one amount as a share of another for display.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

/**
 * Returns amount as a percentage of base with two decimals rounded HALF_UP, trailing zeros dropped
 * and a comma separator. For example, 25 of 200 gives 12.50, then 12.5, then "12,5%", and 1 of 3
 * gives "33,33%".
 */
internal fun amountPercent(
    amount: BigDecimal?,
    base: BigDecimal?,
): String? {
    // A zero or negative base has no meaningful share, so no text is produced rather than dividing
    // by zero.
    if (amount == null || base == null || base.signum() <= 0) return null
    val percent = amount.multiply(BigDecimal(100))
        .divide(base, 2, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')
    return "$percent%"
}

/**
 * Formats a percentage only when both amounts are complete, so a partly known figure never shows a
 * misleading share.
 */
internal fun amountPercent(
    amount: FinanceAmount,
    base: FinanceAmount,
): String? =
    if (amount.complete && base.complete) amountPercent(amount.known, base.known) else null

/**
 * Денежная детализация одного дня: доходы, комиссии, удержания и расходы.
 */
internal data class DayDetailMoney(
    val gross: FinanceAmount,
    val income: List<DetailMoneyRow>,
    val service: FinanceAmount,
    val park: FinanceAmount,
    val components: List<DetailMoneyRow>,
    val otherDeductions: List<DetailMoneyRow>,
    val deductions: FinanceAmount,
    val work: Map<String, FinanceAmount>,
    val afterCommissions: FinanceAmount,
    val allCosts: FinanceAmount,
) {
    /**
     * Sums the shown expense categories, or gives zero when every category was filtered out.
     */
    val workTotal: FinanceAmount
        get() = if (work.isEmpty()) FinanceAmount.ZERO else FinanceAmount.sum(work.values.toList())

    companion object {
        // Steps run in order: timeline events, then income, then deductions built from the
        // projection's API facts, then expenses, then commissions. Later steps reuse
        // standaloneOperations, hasUnclassifiedIncomePayments and manualIncomeIncluded from
        // earlier ones.
        fun calculate(
            state: ProductSnapshot,
            day: LocalDate,
            totals: AnalyticsTotals,
            now: Long,
        ): DayDetailMoney {
            val events = DayTimeline.day(state, day, now)
            // PartialOrder already holds an IncomingOrder, while a completed Order is converted
            // with fromTrip, so both feed the same order list.
            val orders = events.mapNotNull {
                when (val item = it.event) {
                    is ShiftEvent.PartialOrder -> item.value
                    is ShiftEvent.Order -> IncomingOrder.fromTrip(item.value)
                    else -> null
                }
            }
            val bonuses = events.mapNotNull { (it.event as? ShiftEvent.Bonus)?.value }
            val active = bonuses.filter(OutsideOperation::active)
            val manualIncome = events.mapNotNull { (it.event as? ShiftEvent.Income)?.value }
            // Legacy day accounting is looked up only when a day book exists; singleOrNull yields
            // null when zero or several entries match this day.
            val legacyDay = state.dayBook?.let {
                DayAccounting.calculate(state, now).singleOrNull { item -> item.day == day }
            }
            val unifiedAccounting = legacyDay?.unified
            // Manual income counts from current data when the unified accounting says it applies,
            // or, without unified data, when the legacy day has a current shift. It also counts
            // when no legacy day exists but the totals contain a standalone shift.
            val manualIncomeIncludedFromCurrent =
                (if (unifiedAccounting != null) unifiedAccounting.manualApplicable else legacyDay?.hasCurrent == true) ||
                    (legacyDay == null && totals.shifts.any(Shift::standalone))
            val legacyManualIncomeShifts = legacyDay?.legacy?.shifts.orEmpty().filter(Shift::standalone)
            val manualIncomeIncluded = manualIncomeIncludedFromCurrent || legacyManualIncomeShifts.isNotEmpty()
            // The known manual income is taken from the first available source: unified
            // accounting, then the legacy day, then the reported income of standalone shifts. It
            // is null when none of these shifts reported income.
            val knownManualIncome = when {
                unifiedAccounting != null -> unifiedAccounting.manualIncome.known
                legacyDay != null -> legacyDay.income?.amount?.toBigDecimal()
                else -> totals.shifts.filter(Shift::standalone)
                    .mapNotNull(Shift::reportedIncome)
                    .takeIf { it.isNotEmpty() }
                    ?.sum()?.toBigDecimal()
            }
            val handIncome = FinanceAmount.values(buildList {
                if (manualIncomeIncludedFromCurrent) add(knownManualIncome)
                legacyManualIncomeShifts.forEach { add(it.reportedIncome?.toBigDecimal()) }
            }, FinanceGap.MANUAL_UNKNOWN).let {
                // Gaps already recorded by unified accounting for manual income are kept on top of
                // the gaps from the collected values.
                it.copy(gaps = it.gaps + (unifiedAccounting?.manualIncome?.gaps ?: emptySet()))
            }
            // Only operations explicitly marked as not included in an order count separately; a
            // null inclusion flag is treated as unclassified instead.
            val standaloneOperations = active.filter { !it.isUnlinkedLedger() && it.includedInOrder == false }
            val hasUnclassifiedIncomePayments = active.any { it.includedInOrder == null || it.kind == "unclassified" }

            // Gross adds order gross, separate operations and manual income entries. sourceSum
            // pads the list with a null entry when unclassified payments exist or manual income is
            // included.
            val gross = sourceSum(hasUnclassifiedIncomePayments, buildList {
                orders.forEach { add(it.gross?.toBigDecimal()) }
                standaloneOperations.forEach { add(it.exactGross()) }
                manualIncome.forEach { add(it.amount.toBigDecimal()) }
            }, FinanceGap.API_GROSS_UNKNOWN, manualIncomeIncluded)
            // Tips and bonuses already included in an order are grouped by order so they can be
            // taken out of that order's trip price.
            val aggregatedTips = active.filter { it.includedInOrder == true }
                .filter { it.kind == "tip" || it.kind == "bonus" }
                .groupBy(OutsideOperation::orderId)
            val trip = FinanceAmount.values(orders.map { order ->
                val base = order.gross?.toBigDecimal() ?: return@map null
                val attached = aggregatedTips[order.id].orEmpty()
                // For example, an order with gross 1000 and an included tip of 100 contributes 900
                // to the trip price; an order without gross contributes null.
                base - attached.fold(BigDecimal.ZERO) { total, item -> total + item.exactGross() }
            }, FinanceGap.API_GROSS_UNKNOWN)
            val tips = extras(active, manualIncome, "tip", "Чаевые")
            val rewards = extras(active, manualIncome, "bonus", "Бонус")
            val income = mutableListOf(
                DetailMoneyRow("Стоимость поездок", trip),
                DetailMoneyRow("Чаевые", tips, true),
                DetailMoneyRow("Бонусы", rewards, true),
            )
            // Other income is manual income outside the tip and bonus categories plus commission
            // refunds. Its row appears only when that sum is non-zero.
            val otherIncome = manualIncome.filter { it.category !in listOf("Чаевые", "Бонус") }
                .sumOf(ManualIncome::amount).toBigDecimal()
            val refunds = standaloneOperations.filter { it.isCommissionRefund() }
                .fold(BigDecimal.ZERO) { total, item -> total + item.exactGross() }
            val otherTotal = otherIncome + refunds
            if (otherTotal.signum() != 0) {
                income += DetailMoneyRow("Другие доходы", FinanceAmount(otherTotal))
            }
            if (manualIncomeIncluded) {
                income += DetailMoneyRow("Ручной доход на руки", handIncome)
            }

            val projection = state.unified?.let { UnifiedDayAccounting.calculate(it, now) }
            // Only API order facts dated this day are used; their ids later decide which orders
            // add unpaid tax.
            val factIds = projection?.facts.orEmpty()
                .filter { it.kind == "order" && it.source == "api" && it.day == day }
                .mapTo(mutableSetOf(), UnifiedMoneyFact::id)
            val operationFactIds = projection?.facts.orEmpty()
                .filter { it.kind == "operation" && it.source == "api" && it.day == day }
                .mapTo(mutableSetOf(), UnifiedMoneyFact::id)
            // Operating fees are limited to API operations of this day, so fees from other days or
            // sources never enter these deductions.
            val operatingFees = active.filter { it.id in operationFactIds && it.isOperatingFee() }
            val rideService = deduction(orders, standaloneOperations, manualIncomeIncluded, hasUnclassifiedIncomePayments, IncomingOrder::aggregator, OutsideOperation::aggregator)
            val rideParkFee = deduction(orders, standaloneOperations, manualIncomeIncluded, hasUnclassifiedIncomePayments, IncomingOrder::park, OutsideOperation::park)
            // The ride deductions are extended with same-kind operating fees, each added as its
            // negated exactGross; a fee with exactGross -30 adds 30.
            val service = withFees(operatingFees, rideService, "service_fee")
            val park = withFees(operatingFees, rideParkFee, "park_fee")
            val taxWithheld = deduction(orders, standaloneOperations, manualIncomeIncluded, hasUnclassifiedIncomePayments, { it.withheldTax() }, OutsideOperation::tax)
            // Tax still to be paid comes from the due tax of API orders and the unpaid tax of API
            // operations. This differs from taxWithheld, which the platform already deducted.
            val ndfl = FinanceAmount.values(buildList {
                orders.filter { it.id in factIds }.forEach { add(it.dueTax()?.toBigDecimal()) }
                standaloneOperations.filter { it.id in operationFactIds }.forEach { add(it.unpaidTax?.toBigDecimal()) }
            }, FinanceGap.API_TAX_UNKNOWN)
            val serviceFees = operatingFees.filter { it.kind == "transfer_fee" }
            val serviceFeeSum = serviceFees.fold(BigDecimal.ZERO) { total, item -> total + item.exactGross() }
            // Transfer fees are negated, so the withdrawal commission row shows the fee amount
            // with the opposite sign to exactGross.
            val serviceFee = -serviceFeeSum
            val otherRows = mutableListOf<DetailMoneyRow>()
            // The tax row is hidden only when tax is known to be exactly zero; an incomplete tax
            // stays visible so its gap is shown.
            if (!(taxWithheld.complete && taxWithheld.known?.signum() == 0)) {
                otherRows += DetailMoneyRow("Налог", taxWithheld)
            }
            if (serviceFee.signum() != 0) otherRows += DetailMoneyRow("Комиссия за вывод", FinanceAmount(serviceFee))
            // Total deductions add service, park, withheld tax and each negated transfer fee.
            val deductions = FinanceAmount.sum(buildList {
                add(service)
                add(park)
                add(taxWithheld)
                serviceFees.forEach { add(FinanceAmount(-it.exactGross())) }
            })
            // API costs fall back to zero when there is no unified projection or no single
            // matching day.
            val apiCosts = projection?.days.orEmpty().singleOrNull { it.day == day }?.apiCosts?.known ?: BigDecimal.ZERO

            val workBase = totals.expenses.toMutableMap()
            // Расходы из API вычитаются из «Прочих расходов» аналитики.
            if (state.unified != null) {
                val current = workBase["Прочие расходы"] ?: BigDecimal.ZERO
                workBase["Прочие расходы"] = current - apiCosts
            }
            // With a current shift, each live payment other than fuel or maintenance, and not
            // already in a legacy shift, moves from "Прочие расходы" to its own label. For
            // example, 500 under "Мойка" lowers "Прочие расходы" by 500 and raises "Мойка" by 500.
            if (legacyDay?.hasCurrent == true) {
                val liveExpenses = events.mapNotNull { (it.event as? ShiftEvent.Payment)?.value }
                    .filterNot { it.category == "Топливо" || it.category == "ТО" || state.legacy?.shifts?.any { shift -> shift.expenses.any { item -> item.id == it.id } } == true }
                liveExpenses.groupBy { it.label() }.mapValues { (_, items) ->
                    items.sumOf(Expense::amount).toBigDecimal()
                }.forEach { (category, amount) ->
                    workBase["Прочие расходы"] = (workBase["Прочие расходы"] ?: BigDecimal.ZERO) - amount
                    workBase[category] = (workBase[category] ?: BigDecimal.ZERO) + amount
                }
            }
            // Categories listed as unknown lose their known value, and categories with incomplete
            // mileage data get the MILEAGE_UNKNOWN gap.
            val baseWork = workBase.mapValues { (category, value) ->
                val known = if (category in totals.unknownExpenses) null else value
                val gaps = if (category in totals.incompleteExpenses) setOf(FinanceGap.MILEAGE_UNKNOWN) else emptySet()
                FinanceAmount(known, gaps)
            }.toMutableMap()
            // Tax to be paid joins any existing "Налог к уплате" category unless it is known to be
            // exactly zero.
            if (!(ndfl.complete && ndfl.known?.signum() == 0)) {
                baseWork["Налог к уплате"] = FinanceAmount.sum(listOfNotNull(baseWork["Налог к уплате"], ndfl))
            }
            // Rent comes first, then any custom categories in map order, then the fixed tail;
            // categories missing from baseWork are dropped below.
            val displayOrder = (
                listOf("Аренда") +
                    baseWork.keys.filter { it !in listOf("Аренда", "Страховка", "Топливо", "ТО", "Прочие расходы") } +
                    listOf("Топливо", "Страховка", "ТО", "Прочие расходы")
                ).distinct()
            // Categories known to be exactly zero are omitted; toMap keeps the display order.
            val work = displayOrder.mapNotNull { category ->
                baseWork[category]
                    ?.takeIf { !(it.complete && it.known?.signum() == 0) }
                    ?.let { category to it }
            }.toMap()

            val commissions = linkedMapOf<String, BigDecimal>()
            // The commission breakdown starts as complete only when the service total is complete
            // and no separate operation or service_fee operation adds aggregator commission it
            // cannot split.
            var apiComplete = service.complete &&
                standaloneOperations.all { it.aggregator == 0L } &&
                operatingFees.none { it.kind == "service_fee" }
            orders.forEach { order ->
                val local = state.fleetDisplay[order.id]?.takeIf { it.revision == order.revision }?.commissions
                val apiTotal = order.aggregator
                // A local breakdown is used only for the same order revision and only when its
                // rounded sum equals the API aggregator total. For example, 120.4 plus 24.1 gives
                // 144.5, which rounds to 145 and must equal 145.
                if (local == null || apiTotal == null ||
                    local.values.fold(BigDecimal.ZERO) { total, value -> total + value }
                        .setScale(0, RoundingMode.HALF_UP) != apiTotal.toBigDecimal()
                ) {
                    // A skipped order makes the breakdown incomplete unless its aggregator total
                    // is exactly zero; a null total also counts as incomplete.
                    if (apiTotal != 0L) apiComplete = false
                    return@forEach
                }
                // Unknown commission sources collapse into "Прочая комиссия", so every local
                // amount lands in some row.
                local.forEach { (source, amount) ->
                    val category = when (source) {
                        "platform_ride_fee" -> "Основная комиссия"
                        "platform_ride_vat" -> "НДС"
                        "platform_reposition_fee" -> "Мой район / По делам"
                        "platform_freemode_fee" -> "Гибкий / Точка Б"
                        else -> "Прочая комиссия"
                    }
                    commissions[category] = (commissions[category] ?: BigDecimal.ZERO) + amount
                }
            }
            val order = listOf("Основная комиссия", "НДС", "Мой район / По делам", "Гибкий / Точка Б", "Прочая комиссия")
            // After-commission income is computed only when gross, service and park are all
            // complete, but their gaps are merged in every case.
            val afterCommissions = FinanceAmount(
                if (gross.complete && service.complete && park.complete) {
                    gross.known!! - service.known!! - park.known!!
                } else {
                    null
                },
                gross.gaps + service.gaps + park.gaps,
            )
            // Rows follow the fixed order and include only categories that received an amount.
            // Each row gets the API_DEDUCTIONS_UNKNOWN gap when the breakdown is incomplete.
            val componentRows = order.mapNotNull { category ->
                commissions[category]?.let {
                    DetailMoneyRow(
                        category,
                        FinanceAmount(
                            it,
                            if (apiComplete) emptySet() else setOf(FinanceGap.API_DEDUCTIONS_UNKNOWN),
                        ),
                    )
                }
            }
            // allCosts adds the analytics costs, with the unified cost gaps, to the ride service,
            // park and withheld tax deductions. These deductions exclude the operating fees that
            // service and park include.
            return DayDetailMoney(
                gross,
                income,
                service,
                park,
                componentRows,
                otherRows,
                deductions,
                work,
                afterCommissions,
                FinanceAmount.sum(listOf(
                    FinanceAmount(totals.costs, legacyDay?.unified?.costs?.gaps ?: emptySet()),
                    rideService,
                    rideParkFee,
                    taxWithheld,
                )),
            )
        }

        // Appends a null entry when unclassified payments exist or manual income is included,
        // marking that some part of this total is not in the list.
        private fun sourceSum(
            hasUnclassifiedIncomePayments: Boolean,
            values: List<BigDecimal?>,
            unknownGap: FinanceGap,
            includeManual: Boolean = false,
        ): FinanceAmount = FinanceAmount.values(if (hasUnclassifiedIncomePayments || includeManual) values + null else values, unknownGap)

        // An operation with an unknown inclusion flag contributes null. Manual entries match by
        // label, so bonuses use "Бонус" rather than the row title "Бонусы".
        private fun extras(
            rows: List<OutsideOperation>,
            manual: List<ManualIncome>,
            kind: String,
            label: String,
        ): FinanceAmount = FinanceAmount.values(
            rows.filter { it.kind == kind }.map { if (it.includedInOrder != null) it.exactGross() else null } +
                manual.filter { it.category == label }.map { it.amount.toBigDecimal() },
            FinanceGap.API_INCLUSION_UNKNOWN,
        )

        // Collects one deduction field from every order and separate operation. The standalone
        // flag is passed to sourceSum as includeManual.
        private fun deduction(
            orders: List<IncomingOrder>,
            operations: List<OutsideOperation>,
            standalone: Boolean,
            hasUnclassifiedIncomePayments: Boolean,
            order: (IncomingOrder) -> Long?,
            operation: (OutsideOperation) -> Long?,
        ): FinanceAmount = sourceSum(
            hasUnclassifiedIncomePayments,
            orders.map { order(it)?.toBigDecimal() } + operations.map { operation(it)?.toBigDecimal() },
            FinanceGap.API_DEDUCTIONS_UNKNOWN,
            standalone,
        )

        // Adds to base each operation of the given kind as its negated exactGross.
        private fun withFees(
            rows: List<OutsideOperation>,
            base: FinanceAmount,
            kind: String,
        ): FinanceAmount = FinanceAmount.sum(listOf(base) + rows.filter { it.kind == kind }.map {
            FinanceAmount(-it.exactGross())
        })
    }
}
