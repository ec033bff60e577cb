/*
 * Builds a per-day money projection from a snapshot's checked JSON root. Order rows and outside
 * operation rows become money facts, each tagged with a date, a location and FinanceGap reasons
 * for whatever is unknown. Those facts are then merged with day-book records and per-day work
 * costs into UnifiedDay values. Facts whose key appears in the legacy baselines are skipped. The
 * private helpers location and taxStatus read each row's financialContext, and selectedTax
 * rewrites an order's tax regime from it.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

const val UNIFIED_DAY_FORMULA = "azimuth-day-v2"

internal object UnifiedDayAccounting {
    fun calculate(value: UnifiedSnapshot, now: Long): UnifiedDayProjection = value.reads.financial(now)

    internal fun project(value: UnifiedSnapshot, now: Long): UnifiedDayProjection {
        // The moment must be non-negative and below 2^53, the largest range of integers a double
        // holds exactly; any other value throws IllegalArgumentException.
        require(now in 0 until (1L shl 53))
        val root = value.checkedRoot()
        // The day book goes through UnifiedRecordCodec.book before it is used, but book keeps the
        // JSONObject itself rather than the call's result.
        val book = root.getJSONObject("dayBook").also(UnifiedRecordCodec::book)
        val periods = UnifiedPeriods(book)
        val shifts = root.rows("shifts").map(UnifiedRecordCodec::shift).associateBy { it.id }
        // Work days are keyed by date, and segments gathers every day's work entries per shiftId,
        // so a shift that spans several days collects all of its segments.
        val work = UnifiedWorkCosts.calculate(value, now).days.associateBy { it.day }
        val segments = work.values.flatMap { it.work }.groupBy { it.shiftId }

        // The moment must fall inside the shift and the shift must have recorded work time.
        fun knownWork(shiftId: String?, at: Long?): Boolean {
            val shift = shifts[shiftId] ?: return false
            // An open shift is bounded by now; for example, a shift started at 1000 and still open
            // at now 5000 covers 3000, but it still needs a segment with positive workMillis.
            return at != null && at >= shift.startedAt && at <= (shift.endedAt ?: now) &&
                segments[shiftId].orEmpty().any { it.workMillis > 0 }
        }

        // The raw shift rows are kept as JSON because their boundaries are read later for
        // provisional flags.
        val rawShifts = root.rows("shifts").associateBy { it.id("id") }
        // Each order is keyed by its incoming id and keeps the whole row, which is needed for
        // shiftId and financialContext.
        val orders = root.rows("orders").associate { it.getJSONObject("incoming").id("id") to it }
        val incomingById = orders.mapValues {
            val incoming = it.value.getJSONObject("incoming")
            selectedTax(OrderCodec.decode(incoming.toString()), it.value)
        }
        val baselines = UnifiedLegacyFinance.baselineFacts(root)
        val facts = mutableListOf<UnifiedMoneyFact>()
        for ((orderId, row) in orders) {
            if ("order" to orderId in baselines) continue
            val incoming = incomingById.getValue(orderId)
            // An order still in progress has no end moment, so it gets neither a day nor a
            // location.
            val end = incoming.completedAt.takeIf { incoming.status != "in_progress" }
            val (day, location) = location(end, row, periods)
            val knownOnHand = incoming.knownOnHand()
            val incomplete = buildSet {
                if (incoming.gross == null) add(FinanceGap.API_GROSS_UNKNOWN)
                // If any one of aggregator, park or withheld tax is missing, the income is tagged
                // as having unknown deductions while its known on-hand part is kept.
                if (listOf(incoming.aggregator, incoming.park, incoming.withheldTax()).any { it == null }) {
                    add(FinanceGap.API_DEDUCTIONS_UNKNOWN)
                }
            }
            val incomeAmount = FinanceAmount(knownOnHand, incomplete)
            val costs = FinanceAmount(incoming.dueTax()?.toBigDecimal(),
                if (incoming.dueTax() == null) setOf(FinanceGap.API_TAX_UNKNOWN) else emptySet())
            // Branch order matters: a source other than yandex_fleet overrides everything else. A
            // missing location then yields a date gap when there is no end, and a source gap when
            // the end falls in a period with another binding.
            val (income, taxCost) = when {
                incoming.source != "yandex_fleet" -> unknown(FinanceGap.API_SOURCE_UNKNOWN) to unknown(FinanceGap.API_SOURCE_UNKNOWN)
                location == null -> unknown(if (end == null) FinanceGap.API_DATE_UNKNOWN else FinanceGap.API_SOURCE_UNKNOWN) to unknown(if (end == null) FinanceGap.API_DATE_UNKNOWN else FinanceGap.API_SOURCE_UNKNOWN)
                else -> incomeAmount to costs
            }
            val attributedShift = row.optionalId("shiftId")
            facts += UnifiedMoneyFact("order", orderId, attributedShift, day, location, income, taxCost,
                incomeApplicable = true,
                workContextKnown = knownWork(attributedShift, end))
        }
        for (row in root.rows("outside")) {
            // financialContext is removed only from the copy that is decoded; the original row is
            // still used for location and tax status.
            val legacyOperation = JSONObject(row.toString()).apply { remove("financialContext") }
                .toString().let(OutsideOperations::decode).incoming
            // An operation linked to an order shares that order's baseline key, so a baseline for
            // the order also suppresses the operation.
            val outsideKey = if (legacyOperation.orderId == null) "operation" to legacyOperation.id
            else "order" to legacyOperation.orderId
            if (outsideKey !in baselines) {
                // Manual operations are placed on their recorded day under location own, with no
                // known income and their amount counted as costs.
                val fact = when (legacyOperation.source) {
                    "manual" -> UnifiedMoneyFact("operation", legacyOperation.id, null,
                        LocalDate.parse(legacyOperation.day),
                        "own", FinanceAmount(null),
                        FinanceAmount(legacyOperation.amount.toBigDecimal()))
                    else -> {
                        val linkedOrder = legacyOperation.orderId?.let(incomingById::get)
                        // An unlinked operation uses its accrual time. A linked one uses the
                        // order's completion only when the order is found, completed and not in
                        // progress; otherwise the end is unknown.
                        val endedAt = when {
                            legacyOperation.orderId == null -> legacyOperation.accruedAt
                            linkedOrder?.completedAt == null -> null
                            linkedOrder.status == "in_progress" -> null
                            else -> linkedOrder.completedAt
                        }
                        val (day, location) = location(endedAt, row, periods)
                        // Under the patent regime, or for an order without tax, no tax is withheld or owed.
                        val operation = if (taxStatus(row) == "patent" ||
                            linkedOrder?.excludesTax() == true) {
                            legacyOperation.copy(tax = 0L, unpaidTax = 0L)
                        } else legacyOperation
                        // The checks run in priority order. Foreign source, then inactive (zero
                        // even without a location), then missing location, then included in an
                        // order (zero). An operating fee has no income and its gross negated as
                        // cost, so a gross of -150 becomes a cost of 150. Then come transfers,
                        // unclassified operations and unknown inclusion. Otherwise the fact
                        // carries on-hand income and unpaid tax as cost.
                        val (income, costs) = when {
                            operation.source != "yandex_fleet" -> unknown(FinanceGap.API_SOURCE_UNKNOWN) to unknown(FinanceGap.API_SOURCE_UNKNOWN)
                            !operation.active -> FinanceAmount.ZERO to FinanceAmount.ZERO
                            location == null -> unknown(if (endedAt == null) FinanceGap.API_DATE_UNKNOWN else FinanceGap.API_SOURCE_UNKNOWN) to
                                unknown(if (endedAt == null) FinanceGap.API_DATE_UNKNOWN else FinanceGap.API_SOURCE_UNKNOWN)
                            operation.includedInOrder == true -> FinanceAmount.ZERO to FinanceAmount.ZERO
                            operation.isOperatingFee() -> FinanceAmount.ZERO to FinanceAmount(operation.exactGross().negate())
                            operation.kind == "balance_transfer" -> FinanceAmount.ZERO to FinanceAmount.ZERO
                            operation.kind == "unclassified" -> unknown(FinanceGap.API_CLASSIFICATION_UNKNOWN) to unknown(FinanceGap.API_CLASSIFICATION_UNKNOWN)
                            operation.includedInOrder == null -> unknown(FinanceGap.API_INCLUSION_UNKNOWN) to unknown(FinanceGap.API_INCLUSION_UNKNOWN)
                            else -> FinanceAmount(operation.knownOnHand(),
                                if (listOf(operation.aggregator, operation.park, operation.tax).any { it == null })
                                    setOf(FinanceGap.API_DEDUCTIONS_UNKNOWN) else emptySet()) to
                                FinanceAmount(operation.unpaidTax?.toBigDecimal(),
                                    if (operation.unpaidTax == null) setOf(FinanceGap.API_TAX_UNKNOWN) else emptySet())
                        }
                        // Income counts only for active operations that are linked to an order and
                        // not included in it. Work context is checked against the shift of the
                        // linked order's row.
                        UnifiedMoneyFact("operation", operation.id,
                            operation.orderId?.let(orders::get)?.optionalId("shiftId"), day, location, income, costs, incomeApplicable = operation.active &&
                            operation.includedInOrder != true && operation.orderId != null,
                            needsWork = operation.active && operation.includedInOrder != true &&
                                !operation.isUnlinkedLedger(),
                            workContextKnown = knownWork(operation.orderId?.let(orders::get)?.optionalId("shiftId"),
                                endedAt))
                    }
                }
                facts += fact
            }
        }

        // Manual day records are keyed by date; if two records share a day, the later one wins.
        val manual = book.rows("records").associateBy { it.date("day") }
        val countedFacts = facts.filter {
            // Facts with source manual or outside are dropped. In version 11 data, undated facts
            // are dropped as well; otherwise they remain and appear as unallocated.
            it.source !in listOf("manual", "outside") && (root.number("version") != 11L || it.day != null)
        }
        val factsByDay = countedFacts.filter { it.day != null }.groupBy { requireNotNull(it.day) }
        // Days come from the union of work days and dated fact days, in ascending order, so a
        // day-book record alone does not create a day.
        val days = (work.keys + factsByDay.keys).sorted().map { day ->
            val dayWork = work[day]?.work.orEmpty()
            val row = manual[day]
            // Manual income applies when the day falls in a manual period portion or its record
            // already holds an income.
            val dueDate = periods.portions(day, "manual").isNotEmpty() || row?.optionalNumber("income") != null
            val grossAmount = row?.optionalNumber("income")
            val gross = grossAmount?.toBigDecimal().takeIf { dueDate }
            val manualIncomplete = buildSet {
                if (dueDate) {
                    // A missing income takes precedence, so a day gets either MANUAL_UNKNOWN or
                    // MANUAL_UNCONFIRMED, never both. Open reviews add their own gap
                    // independently.
                    when {
                        row?.optionalNumber("income") == null -> add(FinanceGap.MANUAL_UNKNOWN)
                        !row.flag("confirmed") -> add(FinanceGap.MANUAL_UNCONFIRMED)
                    }
                    if (row?.rows("reviews")?.any { it.isNull("resolvedAt") } == true) add(FinanceGap.MANUAL_REVIEW)
                }
            }
            val manualAmount = FinanceAmount(gross, manualIncomplete)
            // Facts with source own are excluded, so manual operation amounts never enter a day's
            // API income or costs.
            val dayFacts = factsByDay[day].orEmpty().filterNot { it.source == "own" }
            val gaps = buildSet {
                if (dayWork.any { it.mileageSource == DayMileageSource.UNKNOWN || it.energy == null }) {
                    add(FinanceGap.MILEAGE_UNKNOWN)
                }
                if (dayWork.any { it.mileageSource in listOf(DayMileageSource.TIME_ESTIMATE, DayMileageSource.API_ESTIMATE) }) {
                    add(FinanceGap.MILEAGE_ESTIMATED)
                }
                // getValue throws if a work entry names a shift that is absent from the decoded
                // shifts.
                if (dayWork.any { shifts.getValue(it.shiftId).endedAt == null }) add(FinanceGap.OPEN_SHIFT)
                if (dayFacts.any { it.needsWork && !it.workContextKnown }) add(FinanceGap.WORK_CONTEXT_UNKNOWN)
                // A provisional boundary in any shift touched by the day's work or facts marks the
                // day's time as provisional.
                if ((dayWork.map { it.shiftId } + dayFacts.mapNotNull { it.shiftId }).any { shiftId ->
                        rawShifts[shiftId]?.rows("boundaries")?.any { it.flag("provisional") } == true
                    }) {
                    add(FinanceGap.TIME_PROVISIONAL)
                }
            }
            // Version 11 data without facts counts an API-covered day as zero income.
            val compatibleDay = root.number("version") == 11L && !dueDate &&
                dayFacts.isEmpty() &&
                periods.portions(day, "api").isNotEmpty()
            // Facts that are not income-applicable keep their gaps but contribute no known amount.
            val activeIncome = if (!compatibleDay) FinanceAmount.sum(dayFacts
                .map { if (it.incomeApplicable) it.income else it.income.copy(null) }) else FinanceAmount.ZERO
            // All day-level gaps are attached to the work costs, which are zero when the day has
            // no work, so any of these gaps makes the day preliminary.
            val accountingCosts = FinanceAmount(work[day]?.costs ?: BigDecimal.ZERO, gaps)
            // Additional income is kept only when it is non-zero. API costs are summed from a ZERO
            // seed, so a day without facts gets a known zero rather than an empty sum.
            UnifiedDay(day, dueDate, manualAmount, activeIncome, FinanceAmount(
                work[day]?.dated?.additionalIncome?.takeIf { it.signum() != 0 }),
                accountingCosts,
                FinanceAmount.sum(listOf(FinanceAmount.ZERO) + dayFacts.map(UnifiedMoneyFact::costs)),
                dayWork, apiCoverageUnknown = periods.portions(day, "api").isEmpty())
        }
        // The returned facts include undated ones, which the projection reports as unallocated.
        return UnifiedDayProjection(days, countedFacts)
    }

    private fun unknown(reason: FinanceGap): FinanceAmount = FinanceAmount(null, setOf(reason))

    /**
     * A null moment gives no day. A moment outside every period gives its date with location
     * outside. A manual period gives manual, and an API period whose bindingId matches the row
     * gives api. A mismatch, for example period b1 and row b2, gives the date with a null
     * location.
     */
    private fun location(at: Long?, row: JSONObject, periods: UnifiedPeriods): Pair<LocalDate?, String?> {
        if (at == null) return null to null
        val period = periods.at(at) ?: return periods.date(at) to "outside"
        val bindingId = if (row.isNull("financialContext")) null
        else row.getJSONObject("financialContext").id("bindingId")
        val date = periods.date(at)
        val source = when {
            period.source == "manual" -> "manual"
            period.bindingId == bindingId -> "api"
            else -> null
        }
        return date to source
    }

    /**
     * Returns null when the row has no financialContext or no taxSelection.
     */
    private fun taxStatus(row: JSONObject): String? {
        if (row.isNull("financialContext")) return null
        val context = row.getJSONObject("financialContext")
        if (context.isNull("taxSelection")) return null
        return context.getJSONObject("taxSelection").optionalId("status")
    }

    /**
     * A missing or unspecified status leaves the order unchanged. A status of patent sets the
     * regime to patent, and any other status clears it to null, starting from an all-null
     * calculation when the order has none.
     */
    internal fun selectedTax(order: IncomingOrder, row: JSONObject): IncomingOrder {
        val status = taxStatus(row)
        if (status != null && status != "unspecified") {
            val calculation = order.calculationFacts()
            return order.copy(calculation = (calculation ?: OrderCalculation(null, null, null))
                .copy(taxRegime = if (status == "patent") "patent" else null))
        }
        return order
    }
}
