/*
 * Keeps a driver's insurance terms in DriverConfig in two forms: a schedule of settings, each with
 * an effective time, and hand-entered historical terms keyed by day or month. To find the terms
 * for a moment, the code takes the latest scheduled entry in force, then falls back to history and
 * then to the config's own fields. A new shift is charged either the daily rate or one day's share
 * of the monthly payment. Each month's balance adds up the exact amounts of the shifts assigned to
 * it and sets them against that payment. To edit a finished shift's monthly amount, preview builds
 * before and after balances, and apply accepts the edit only if recomputing gives the same
 * preview.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** Точная сумма страховки; при её отсутствии используется значение insurance. */
fun Shift.insuranceAmount(): BigDecimal = insuranceExact ?: BigDecimal.valueOf(insurance)

object InsuranceLedger {
    // Builds the saved config from an edit. History always comes from previous when previous
    // exists, so an edit cannot replace it.
    fun configure(previous: DriverConfig?, edited: DriverConfig, now: Long): DriverConfig {
        val history = previous?.insuranceHistory ?: edited.insuranceHistory
        val configuration = edited.copy(insuranceHistory = history)
        val requested = InsuranceSetting(now, edited.insurancePeriod, edited.insurance)
        if (previous == null) return configuration.copy(insuranceSchedule = listOf(requested))
        // A config saved before any schedule existed is treated as daily at its old rate from time
        // 0.
        val historicSchedule = previous.insuranceSchedule.ifEmpty {
            listOf(InsuranceSetting(0, "daily", previous.insurance))
        }
        val current = historicSchedule.last { it.effectiveAt <= now }
        val latest = historicSchedule.last()
        // Saving the same terms as the newest entry, even one that is still pending, leaves the
        // schedule unchanged.
        if (latest.period == requested.period && latest.amount == requested.amount) {
            return configuration.copy(insuranceSchedule = historicSchedule)
        }
        // Going back to the terms that are in force now cancels every pending future entry.
        val kept = historicSchedule.filter { it.effectiveAt <= now }
        if (current.period == requested.period && current.amount == requested.amount) {
            return configuration.copy(insuranceSchedule = kept)
        }
        // A change of period or a monthly rate takes effect from the start of next month
        val effectiveAt = if (current.period == requested.period && requested.period != "monthly") now
        else start(month(now, previous.zone).plusMonths(1), previous.zone)
        // Entries at or after the new start are dropped so the new entry stays last and lookups
        // with last find it. When the new entry starts at now, this replaces any entry saved at
        // that same instant.
        val withoutObsoleteFuture = kept.filter { it.effectiveAt < effectiveAt }
        return configuration.copy(
            insuranceSchedule = withoutObsoleteFuture +
                requested.copy(effectiveAt = effectiveAt)
        )
    }

    fun historical(
        config: DriverConfig,
        time: Long,
        input: HistoricalInsurance
    ): DriverConfig {
        // History may only fill a time that has no known terms. It must match the day or month of
        // that time in the config zone, and it may hold only one entry per period and date. A
        // failed check throws IllegalArgumentException.
        require(knownSetting(config, time) == null) {
            "Условия этой даты уже известны. История не изменена"
        }
        require(input.date == historyDate(time, config.zone, input.period)) {
            "Исторические условия относятся к другой дате"
        }
        require(config.insuranceHistory.none {
            it.period == input.period && it.date == input.date
        })
        // A monthly entry must agree with any monthly rate already scheduled before the next month
        // starts; a daily entry scheduled there lets it pass.
        if (input.period == "monthly") {
            val month = YearMonth.parse(input.date)
            val next = start(month.plusMonths(1), config.zone)
            val future = config.insuranceSchedule.lastOrNull { it.effectiveAt < next }
            require(future == null || future.period != "monthly" ||
                future.amount == input.amount) {
                "В этом месяце уже известна другая стоимость страховки"
            }
        }
        return config.copy(insuranceHistory = config.insuranceHistory + input)
    }

    fun month(time: Long, zone: String): YearMonth =
        YearMonth.from(Instant.ofEpochMilli(time).atZone(ZoneId.of(zone)))

    // Gives the first millisecond of the month, at local midnight on its first day. Subtracting
    // one from the start of the next month gives a month's last instant.
    fun start(month: YearMonth, zone: String): Long =
        month.atDay(1).atStartOfDay(ZoneId.of(zone)).toInstant().toEpochMilli()

    // Never returns null: when nothing is known, the config's amount counts as a daily rate.
    fun setting(config: DriverConfig, time: Long) = knownSetting(config, time)
        ?: InsuranceSetting(0, "daily", config.insurance)

    // Priority order: the latest scheduled entry effective by this time; then daily history for
    // that local date; then monthly history for that month; then the config's own period and
    // amount when nothing is scheduled; then a zero daily rate when every amount is zero.
    // Otherwise the result is null.
    fun knownSetting(config: DriverConfig, time: Long): InsuranceSetting? =
        config.insuranceSchedule.lastOrNull { it.effectiveAt <= time }
            ?: config.insuranceHistory.firstOrNull {
                it.period == "daily" && it.date == historyDate(time, config.zone, "daily")
            }?.let { InsuranceSetting(0, it.period, it.amount) }
            ?: config.insuranceHistory.firstOrNull {
                it.period == "monthly" && it.date == historyDate(time, config.zone, "monthly")
            }?.let { InsuranceSetting(0, it.period, it.amount) }
            ?: config.takeIf { it.insuranceSchedule.isEmpty() }
                ?.let { InsuranceSetting(0, it.insurancePeriod, it.insurance) }
            ?: config.takeIf {
                it.insurance == 0L && it.insuranceSchedule.all { v -> v.amount == 0L }
            }?.let { InsuranceSetting(0, "daily", 0) }

    // Builds the key that history uses: YearMonth.toString for monthly, and the ISO local date
    // otherwise.
    fun historyDate(time: Long, zone: String, period: String): String {
        val moment = Instant.ofEpochMilli(time).atZone(ZoneId.of(zone))
        return if (period == "monthly") month(time, zone).toString()
        else moment.toLocalDate().toString()
    }

    fun balance(
        state: ProductSnapshot,
        month: String,
        now: Long,
        excludingShift: String? = null
    ): InsuranceMonth {
        val config = requireNotNull(state.config)
        // The month ends at the first millisecond of the next month in the config zone.
        val moratoriumEnd = start(YearMonth.parse(month).plusMonths(1), config.zone)
        val historicMonthly = config.insuranceHistory.firstOrNull {
            it.period == "monthly" && it.date == month
        }
        // Monthly history for this month wins. Otherwise the terms in force at the month's last
        // millisecond decide, so daily terms at that point make balance throw.
        val setting = historicMonthly?.let { InsuranceSetting(0, "monthly", it.amount) }
            ?: setting(config, moratoriumEnd - 1)
        require(setting.period == "monthly") { "В этом месяце действует суточная страховка" }
        // Only shifts tagged with this month count. excludingShift lets validate check one shift
        // against the rest.
        val items = state.shifts.filter {
            it.insuranceMonth == month && it.id != excludingShift
        }
        // For example, a payment of 3000 with shifts of 100 and 150 gives allocated 250 and
        // remaining 2750. Allocations above 3000 throw.
        val applied = items.fold(BigDecimal.ZERO) { sum, shift -> sum + shift.insuranceAmount() }
        val payment = BigDecimal.valueOf(setting.amount)
        require(applied <= payment) { "Страховка превышает стоимость месяца" }
        // The month becomes finalized once now reaches its end and every shift in it has ended.
        return InsuranceMonth(
            month,
            payment,
            applied,
            payment - applied,
            now >= moratoriumEnd && items.all { it.endedAt != null }
        )
    }

    fun begin(state: ProductSnapshot, shift: Shift, now: Long): Shift {
        val config = requireNotNull(state.config)
        val setting = setting(config, shift.startedAt)
        // Daily terms charge the full rate, and dailyInsuranceRate is set only for shifts that
        // have dailyCosts.
        if (setting.period == "daily") return shift.copy(
            insurance = setting.amount,
            insuranceExact = null,
            insuranceMonth = null,
            dailyInsuranceRate = shift.dailyCosts?.let { setting.amount }
        )
        val month = month(shift.startedAt, config.zone)
        // balance throws if the month's terms at its end are not monthly, or if the month is
        // already over-allocated.
        val balance = balance(state, month.toString(), now)
        // One day's part of the monthly payment, capped by what is left of the month
        val share = BigDecimal.valueOf(setting.amount)
            .divide(month.lengthOfMonth().toBigDecimal(), 12, RoundingMode.HALF_UP)
            .min(balance.remaining)
        // For example, 3100 over a 31-day month gives 100 to 12 decimals, or 40 if only 40 is
        // left. insuranceExact keeps this precise value.
        return shift.copy(
            insurance = kopecks(share),
            insuranceExact = share,
            insuranceMonth = month.toString(),
            dailyInsuranceRate = null
        )
    }

    fun validate(state: ProductSnapshot, shift: Shift) {
        // Shifts without a monthly charge need no check.
        val insuranceMonth = shift.insuranceMonth ?: return
        require(insuranceMonth == month(shift.startedAt, shift.config.zone).toString()) {
            "Месяц страховки не соответствует началу смены"
        }
        // The shift itself is excluded so its stored amount is not counted twice. Passing its
        // start as now only affects the finalized flag.
        require(shift.insuranceAmount() <= balance(state, insuranceMonth, shift.startedAt, shift.id).remaining) {
            "Сумма превышает доступный остаток страховки месяца"
        }
    }

    // Lists months from the first monthly schedule entry in force through the current month,
    // keeping those whose terms at month end are monthly, and adds every monthly history month.
    // Duplicates and future months are dropped, and the newest month comes first.
    fun months(state: ProductSnapshot, now: Long): List<InsuranceMonth> {
        val config = state.config ?: return emptyList()
        val firstMonthly = config.insuranceSchedule.firstOrNull {
            it.period == "monthly" && it.effectiveAt <= now
        }
        val current = month(now, config.zone)
        val scheduled = if (firstMonthly == null) emptyList() else
            generateSequence(month(firstMonthly.effectiveAt, config.zone)) { it.plusMonths(1) }
                .takeWhile { it <= current }
                .filter {
                    val next = start(it.plusMonths(1), config.zone)
                    setting(config, next - 1).period == "monthly"
                }
                .toList()
        val historic = config.insuranceHistory
            .filter { it.period == "monthly" }
            .map { YearMonth.parse(it.date) }
        return (scheduled + historic).distinct()
            .filter { it <= current }
            .sortedDescending()
            .map { balance(state, it.toString(), now) }
    }

    // Sums the leftover of finalized months whose last day falls in the reported week. That week
    // is the current Monday-based week if any shift started in it, otherwise the week of the
    // latest shift, otherwise the current week.
    fun outsideForWeek(state: ProductSnapshot, now: Long, zone: String): BigDecimal {
        fun monday(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(ZoneId.of(zone)).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val currentWeek = monday(now)
        val reportedWeek = if (state.shifts.any { monday(it.startedAt) == currentWeek }) currentWeek
        else state.shifts.maxByOrNull { it.startedAt }?.let { monday(it.startedAt) } ?: currentWeek
        return months(state, now).filter {
            monday(start(YearMonth.parse(it.month).plusMonths(1), zone) - 1) == reportedWeek
        }.sumOf { it.outside }
    }

    fun preview(state: ProductSnapshot, id: String, amount: BigDecimal, now: Long): InsurancePreview {
        // single throws unless exactly one shift has this id.
        val before = state.shifts.single { it.id == id }
        require(before.endedAt != null && before.insuranceMonth != null) {
            "Выберите завершённую смену с месячной страховкой"
        }
        val after = before.copy(insurance = kopecks(amount), insuranceExact = amount)
        validate(state, after)
        val changedState = state.copy(
            shifts = state.shifts.map { if (it.id == id) after else it }
        )
        // Drafts are cleared in source, so apply compares only the rest of the snapshot.
        return InsurancePreview(
            state.copy(drafts = emptyMap()),
            before,
            after,
            balance(state, before.insuranceMonth, now),
            balance(changedState, before.insuranceMonth, now),
            now
        )
    }

    fun apply(state: ProductSnapshot, preview: InsurancePreview): Shift {
        val current = state.copy(drafts = emptyMap())
        // Both the cleared snapshot and a freshly built preview must equal the stored ones, so any
        // change to shifts, config or the amount since the preview was built rejects it.
        require(current == preview.source &&
            preview(state, preview.before.id, preview.after.insuranceAmount(), preview.now) == preview) {
            "Данные изменились. Откройте предпросмотр заново"
        }
        // Only returns the edited shift; nothing here writes it into state.
        return preview.after
    }
}
