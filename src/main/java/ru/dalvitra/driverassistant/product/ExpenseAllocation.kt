/*
 * Splits shift and off-shift costs across shifts in FIFO order by cost date, then gives per-shift
 * finance, category totals and Russian explanation text from the result. `calculate` first
 * reconciles daily charges and gathers external costs. It then walks standalone shifts that have
 * daily costs in start order. Each shift takes external costs dated up to its own day, adds its
 * own costs to one shared queue and pays from the head with its cash on hand. Whatever a shift
 * cannot pay stays queued for the next shift, and shifts outside the allocation fall back to a
 * standalone projection.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Folds from zero, so an empty list sums to `BigDecimal.ZERO`.
 */
internal fun List<CostPortion>.sumMoney(): BigDecimal = fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }

/**
 * Единый результат FIFO-распределения расходов по сменам.
 */
class ExpenseAllocation private constructor(
    val state: ProductSnapshot,
    val now: Long,
    val shifts: Map<String, AllocatedShift>,
    val unassigned: List<CostSource>,
    val assigned: List<CostSource>
) {
    /**
     * Shifts not covered by the allocation, such as non-standalone ones, get their finance from a
     * fresh projection instead.
     */
    fun finance(s: Shift): ShiftFinance = shifts[s.id]?.finance ?: ShiftProjection.calculate(state, s, now).finance

    fun categories(s: Shift): Map<String, BigDecimal> {
        // Allocated shifts are grouped by the label of every queued portion, including
        // carried-over ones. Other shifts fall back to their own cost sources.
        val allocated = shifts[s.id]?.available ?: return sourceCategories(s, now, finance(s))
        return allocated.groupBy { it.source.label }.mapValues { (_, portions) -> portions.sumMoney() }
    }

    /**
     * Returns null when the shift was not allocated or nothing with this label was queued for it.
     * Otherwise it returns one line per queued portion plus an optional uncovered note.
     */
    fun description(s: Shift, label: String): String? {
        val data = shifts[s.id] ?: return null
        val available = data.available.filter { it.source.label == label }
        if (available.isEmpty()) return null
        val uncovered = data.uncovered.filter { it.source.label == label }.sumMoney()
        val noun = when (label) {
            "Аренда" -> "аренды"
            "Страховка" -> "страховки"
            else -> "расходов «$label»"
        }
        val dayFormat = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU"))
        val shiftToday = OutsideOperations.today(s.startedAt, s.config.zone)
        // Последняя из более ранних смен, вошедших в распределение: по ней видно, была ли смена ночной.
        val previous = state.shifts
            .filter { shifts.containsKey(it.id) && it.startedAt < s.startedAt }
            .maxByOrNull { it.startedAt }
        // The previous shift counts as overnight when its last millisecond falls on a later local
        // day than its start.
        val previousWasOvernight = previous?.endedAt?.let {
            OutsideOperations.today(it - 1, previous.config.zone) > OutsideOperations.today(previous.startedAt, previous.config.zone)
        } ?: false
        val lines = available.map { portion ->
            val current = portion.source.shiftId == s.id
            when {
                // A lone carried rent or insurance portion dated on this shift's start day after
                // an overnight shift already accrued at midnight, so the text says it is not added
                // again.
                available.size == 1 && !current && previousWasOvernight &&
                    portion.source.day == shiftToday && portion.source.kind in listOf("rent", "insurance") ->
                    "Остаток $noun после ночной смены — ${money(portion.amount)}. " +
                        "$label за ${portion.source.day.format(dayFormat)} уже начислена; повторно не добавляется."
                // A lone carried portion smaller than its source was partly paid earlier.
                available.size == 1 && !current && portion.amount < portion.source.amount -> {
                    val charger = state.shifts.firstOrNull { it.id == portion.source.shiftId }
                    // "Morning" is claimed only when the originating shift itself paid exactly the
                    // missing difference and started before 12:00 in its own zone. For example,
                    // rent 2000 with 1200 left needs that shift to have charged 800.
                    val morning = charger != null &&
                        shifts[charger.id]?.charged?.filter { it.source.id == portion.source.id }?.sumMoney()
                            ?.compareTo(portion.source.amount - portion.amount) == 0 &&
                        Instant.ofEpochMilli(charger.startedAt).atZone(ZoneId.of(charger.config.zone)).hour < 12
                    "Остаток $noun за ${portion.source.day.format(dayFormat)}.\n" +
                        "Полная сумма — ${money(portion.source.amount)}, из неё ${money(portion.source.amount - portion.amount)} покрыто " +
                        "${if (morning) "утренней сменой" else "предыдущими сменами"}."
                }
                else -> {
                    // A single own portion gets the label as prefix; several portions are listed
                    // by date only.
                    val prefix = if (available.size == 1 && current) "$label за" else "За"
                    val day = portion.source.day.format(dayFormat)
                    val carry = if (current) "" else "остаток "
                    // Own rent or insurance dated after the shift's start day was accrued during
                    // the shift past midnight, which the note mentions.
                    val endNote = if (portion.source.shiftId == s.id && portion.source.day > shiftToday &&
                        portion.source.kind in listOf("rent", "insurance")
                    ) ", начислено в 00:00." else "."
                    "$prefix $day — ${carry}${money(portion.amount)}$endNote"
                }
            }
        }
        // Leftover still queued after this shift was paid; it will move to the next allocated
        // shift.
        val waiting = if (uncovered.signum() > 0) {
            "Не покрыто ${money(uncovered)}. Этот остаток перейдёт в следующую смену."
        } else {
            null
        }
        return (lines + listOfNotNull(waiting)).joinToString("\n")
    }

    companion object {
        fun calculate(input: ProductSnapshot, now: Long): ExpenseAllocation {
            // Сначала сверяем ежедневные начисления смен.
            val state = DailyShiftCosts.reconcile(input, now)
            // External costs are gathered from the reconciled state, not the raw input.
            val external = externalCosts(state, now)
            // Ties on start time are broken by id so the allocation order stays stable.
            val ordered = state.shifts
                .filter { it.standalone && it.dailyCosts != null }
                .sortedWith(compareBy<Shift> { it.startedAt }.thenBy { it.id })
            // `queue` outlives each iteration and carries unpaid portions forward to the next
            // shift.
            val queue = mutableListOf<CostPortion>()
            val assigned = mutableListOf<CostSource>()
            // Внешние расходы, ещё не отнесённые ни к одной смене; каждая смена забирает те,
            // чья дата уже наступила.
            val globallyAvailable = external.toMutableList()
            val result = mutableMapOf<String, AllocatedShift>()
            ordered.forEach { shift ->
                val boundary = shift.endedAt?.let { maxOf(shift.startedAt, it - 1) } ?: maxOf(shift.startedAt, now)
                val shiftDay = OutsideOperations.today(boundary, shift.config.zone)
                val eligible = globallyAvailable.filter { it.day <= shiftDay }
                // Each external cost goes to exactly one shift: the first one whose day reaches
                // its date.
                globallyAvailable.removeAll(eligible.toSet())
                assigned += eligible
                // Non-positive amounts are dropped so they never enter the queue.
                val available = (eligible + sourceCosts(shift, now)).filter { it.amount.signum() > 0 }
                queue += available.map { CostPortion(it, it.amount) }
                // Очередь FIFO упорядочена по дате расхода.
                if (queue.size > 1) queue.sortWith(compareBy { it.source.day })
                // This snapshot before paying holds everything the shift is asked to cover. It
                // feeds both the finance totals and `available`.
                val requestedShift = queue.toList()
                var remaining = shift.onHand().toBigDecimal()
                val charged = mutableListOf<CostPortion>()
                // Pays the head portion in full or in part until cash or queue runs out. For
                // example, with 1500 on hand and a queue of rent 1000 then fuel 800, rent is
                // charged 1000 and fuel 500. Fuel 300 stays as the new head for the next shift.
                while (queue.isNotEmpty() && remaining.signum() > 0) {
                    val portion = queue.first()
                    val charge = remaining.min(portion.amount)
                    charged += portion.copy(amount = charge)
                    remaining = remaining.subtract(charge)
                    if (charge.compareTo(portion.amount) == 0) {
                        queue.removeAt(0)
                    } else {
                        queue[0] = portion.copy(amount = portion.amount.subtract(charge))
                    }
                }
                val original = shift.finances(now)
                // The category totals are replaced with the requested amounts, not the charged
                // ones, so they include carried leftovers.
                val next = original.copy(
                    fuel = requestedShift.sumBy("fuel"),
                    maintenance = requestedShift.sumBy("maintenance"),
                    rent = requestedShift.sumBy("rent"),
                    insurance = requestedShift.sumBy("insurance"),
                    other = requestedShift.sumBy("other"),
                    unpaidTax = requestedShift.sumBy("tax")
                )
                result[shift.id] = AllocatedShift(
                    finance = next,
                    available = requestedShift,
                    charged = charged,
                    uncovered = queue.toList()
                )
            }
            // External costs no shift reached stay in `unassigned`, for example those dated after
            // the last shift's day or every one when there are no such shifts.
            return ExpenseAllocation(state, now, result, globallyAvailable, assigned)
        }

        /**
         * Any kind outside the six used in `calculate` is never summed into finance.
         */
        private fun List<CostPortion>.sumBy(kind: String): BigDecimal =
            filter { it.source.kind == kind }.sumMoney()

        /**
         * Sources sharing a label are merged; for example, several daily "Аренда" rows give one
         * rent total.
         */
        fun sourceCategories(s: Shift, now: Long, finance: ShiftFinance = s.finances(now)): Map<String, BigDecimal> =
            sourceCosts(s, now, finance).groupBy { it.label }.mapValues { (_, costs) ->
                costs.fold(java.math.BigDecimal.ZERO) { sum, cost -> sum + cost.amount }
            }

        /**
         * Builds the shift's own cost sources with ids prefixed by "shift:<id>:". `description`
         * matches these ids against charged portions.
         */
        private fun sourceCosts(s: Shift, now: Long, f: ShiftFinance = s.finances(now)): List<CostSource> {
            val shiftDate = OutsideOperations.today(s.startedAt, s.config.zone)
            val result = mutableListOf<CostSource>()
            // Skips zero and negative amounts; the date defaults to the shift's start day.
            fun add(key: String, kind: String, label: String, amount: BigDecimal, day: LocalDate = shiftDate) {
                if (amount.signum() > 0) {
                    result += CostSource("shift:${s.id}:$key", kind, label, day, amount, s.id)
                }
            }
            // У самостоятельной смены с ежедневными начислениями аренда (и страховка, если нет
            // помесячной) идёт отдельной строкой за каждый день.
            if (s.dailyCosts != null && s.standalone) {
                s.dailyCosts.forEach { costs ->
                    add("rent:${costs.day}", "rent", "Аренда", costs.rent.toBigDecimal(), LocalDate.parse(costs.day))
                    if (s.insuranceMonth == null) {
                        add("insurance:${costs.day}", "insurance", "Страховка", costs.insurance.toBigDecimal(), LocalDate.parse(costs.day))
                    }
                }
            } else {
                // Without per-day entries, rent comes as one total dated on the shift's start day.
                add("rent", "rent", "Аренда", f.rent)
            }
            // This is the complement of the per-day insurance branch: insurance comes from the
            // finance total unless it was already added per day.
            if (s.dailyCosts == null || !s.standalone || s.insuranceMonth != null) {
                add("insurance", "insurance", "Страховка", f.insurance)
            }
            // The fuel row is labelled "Зарядка" for an electric-vehicle configuration and
            // "Топливо" otherwise.
            add("fuel", "fuel", if (s.config.energyType() == "Электромобиль") "Зарядка" else "Топливо", f.fuel)
            add("maintenance", "maintenance", "ТО", f.maintenance)
            add("tax", "tax", "Налог к уплате", f.unpaidTax)
            // Траты категории «Топливо» отдельно не добавляются: топливо идёт строкой fuel выше.
            s.expenses.filter { it.category != "Топливо" }.forEach { expense ->
                val maintenanceSpending = expense.maintenanceCovered ?: BigDecimal.ZERO
                // Only the part of a "ТО" spend beyond the covered share is charged. For example,
                // 5000 with 3000 covered yields 2000 labelled "ТО · сверх резерва".
                val spendingCategory = if (expense.category == "ТО") "ТО · сверх резерва" else expense.category
                // An expense with `createdAt` 0 is dated on the shift's start day.
                add(
                    "expense:${expense.id}", "other", spendingCategory,
                    expense.amount.toBigDecimal() - maintenanceSpending,
                    if (expense.createdAt == 0L) shiftDate else OutsideOperations.today(expense.createdAt, s.config.zone)
                )
            }
            return result
        }

        private fun externalCosts(state: ProductSnapshot, now: Long): List<CostSource> {
            // Without a configuration there is no zone to derive "today", so no external costs are
            // produced.
            val config = state.config ?: return emptyList()
            val today = OutsideOperations.today(now, config.zone)
            val result = mutableListOf<CostSource>()
            // Принятые ручные операции, не привязанные к смене, с уже наступившей датой.
            result += state.outside.filter { it.acceptedShiftId == null }
                .mapNotNull { it.accepted }
                .filter { it.source == "manual" && LocalDate.parse(it.day) <= today }.map {
                // Manual operations only carry rent or insurance, so any kind other than "rent" is
                // labelled "Страховка".
                CostSource("outside:${it.id}", it.kind,
                    if (it.kind == "rent") "Аренда" else "Страховка",
                    LocalDate.parse(it.day), it.amount.toBigDecimal())
            }
            // Регулярные расходы начисляются с даты самого раннего правила по сегодняшний день.
            state.categories.flatMap { it.rules }.minOfOrNull { LocalDate.parse(it.first) }?.let { accrual ->
                if (accrual <= today) {
                    // The day after today is passed as the second bound, together with today
                    // itself.
                    RecurringCosts.charges(state.categories, accrual, today.plusDays(1), today).forEach { charge ->
                        result += CostSource(
                            "recurring:${charge.categoryId}:${charge.day}", "other",
                            charge.name, charge.day, charge.amount.toBigDecimal()
                        )
                    }
                }
            }
            // Only positive off-shift monthly insurance is included. It is dated on the month's
            // last day, so only a shift reaching that day can take it.
            result += InsuranceLedger.months(state, now).filter { it.outside.signum() > 0 }.map {
                val day = YearMonth.parse(it.month).atEndOfMonth()
                CostSource("monthly:${it.month}", "insurance", "Страховка", day, it.outside)
            }
            return result
        }
    }
}
