/*
 * Models one work shift as an immutable value: each transition (pause, resume, finish, addTrip,
 * addExpense) checks the clock and state, then returns a copy. The init block enforces consistency
 * rules among the many optional fields. The lifecycle runs start, then pause and resume in
 * alternation, and finish needs an open pause, which it closes at the same instant. Income and
 * working time are derived from trips, bonuses, incomes and pauses, and money figures come from
 * ShiftFinances.calculate.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

data class Shift(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val startOdometer: Long?,
    val endOdometer: Long?,
    val config: DriverConfig,
    val pauses: List<Pause> = emptyList(),
    val trips: List<Trip> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val rent: Long = config.rent,
    val insurance: Long = config.insurance,
    val formulaVersion: String = "azimuth-local-v2",
    val closingFuelPrice: Long? = null,
    val closingElectricityPrice: Long? = null,
    val closingEnergyPrices: EnergyPrices? = null,
    val maintenanceCostSnapshot: BigDecimal? = null,
    val insuranceExact: BigDecimal? = null,
    val insuranceMonth: String? = null,
    val bonuses: List<OutsideOperation> = emptyList(),
    val incomes: List<ManualIncome> = emptyList(),
    val standalone: Boolean = false,
    val reportedIncome: Long? = null,
    val dailyCosts: List<ShiftDayCost>? = null,
    val dailyInsuranceRate: Long? = null,
    val retainLastOrder: Boolean = false,
    val lastOrderId: String? = null,
    val manualDailyRent: Boolean = false,
    val manualDailyInsurance: Boolean = false
) {
    init {
        // retainLastOrder is allowed only on a non-standalone shift that has ended no earlier than
        // it started. lastOrderId needs retainLastOrder and must be non-blank and at most 200
        // characters.
        require(!retainLastOrder || !standalone && endedAt != null && endedAt >= startedAt)
        require(lastOrderId == null || retainLastOrder && !lastOrderId.isBlank() &&
            lastOrderId.length <= 200)
        // The manual daily flags need dailyCosts on a non-standalone shift. dailyCosts days must
        // be unique and need either a daily insurance rate or an insurance month, never both.
        require((!manualDailyRent && !manualDailyInsurance) ||
            (dailyCosts != null && !standalone))
        require(dailyCosts == null || dailyCosts.map { it.day }.distinct().size == dailyCosts.size)
        require(dailyCosts == null || dailyInsuranceRate != null || insuranceMonth != null)
        require(dailyInsuranceRate == null ||
            (dailyCosts != null && insuranceMonth == null && dailyInsuranceRate in 0L..100_000_000L))
        // reportedIncome belongs only to standalone shifts and must be a multiple of 100 within
        // 0..100,000,000, so 150000 passes and 150050 fails.
        require(reportedIncome == null || standalone && reportedIncome in 0L..100_000_000L &&
            reportedIncome % 100 == 0L)
        require(!standalone || trips.isEmpty() && bonuses.isEmpty()) {
            "Автоматические начисления доступны в сменах с парком"
        }
        require(incomes.map { it.id }.distinct().size == incomes.size)
        require(formulaVersion in listOf("azimuth-local-v1", "azimuth-local-v2")) {
            "Неизвестная версия расчёта"
        }
        listOfNotNull(closingFuelPrice, closingElectricityPrice).forEach {
            require(it in 0L..100_000_000L)
        }
        require(maintenanceCostSnapshot == null || maintenanceCostSnapshot >= BigDecimal.ZERO)
        require(insuranceExact == null || insuranceExact >= BigDecimal.ZERO &&
            insuranceExact <= BigDecimal.valueOf(100_000_000L))
        require(insuranceMonth == null || insuranceExact != null)
        require(bonuses.map { it.id }.distinct().size == bonuses.size)
        // A "yandex_fleet" bonus must be active and carry an orderId. Any other source must be a
        // "bonus" of this shift, have no orderId, be accrued within the shift, and have non-null
        // onHand and clean values.
        require(bonuses.all {
            when (it.source) {
                "yandex_fleet" -> it.active && it.orderId != null
                else -> it.kind == "bonus" && it.shiftId == id && it.orderId == null &&
                    it.accruedAt != null && it.accruedAt >= startedAt &&
                    (endedAt == null || it.accruedAt <= endedAt) &&
                        it.onHand() != null && it.clean() != null
            }
        })
    }

    /**
     * The shift is paused when it is open and its last pause has no end.
     */
    val paused: Boolean get() = endedAt == null && pauses.lastOrNull()?.end == null && pauses.isNotEmpty()

    /**
     * Rejects a now earlier than the latest known instant. For example, with start 1000, an open
     * pause from 1500 and the last trip completed at 1400, now must be at least 1500.
     */
    private fun checkTime(now: Long) = require(now >= maxOf(startedAt, pauses.lastOrNull()?.let { it.end ?: it.start } ?: startedAt, trips.lastOrNull()?.completedAt ?: startedAt)) {
        "Время телефона изменилось. Проверьте дату и время"
    }

    fun pause(now: Long): Shift {
        checkTime(now)
        require(endedAt == null && !paused) { "Смена уже на паузе или завершена" }
        return copy(pauses = pauses + Pause(now))
    }

    fun resume(now: Long): Shift {
        checkTime(now)
        require(paused) { "Смена не на паузе" }
        // Replaces the open pause with one ending at now, keeping its start.
        return copy(pauses = pauses.dropLast(1) + Pause(pauses.last().start, now))
    }

    fun finish(now: Long, odometer: Long?, rent: Long, insurance: Long): Shift {
        checkTime(now)
        require(paused) { "Перед завершением поставьте смену на паузу" }
        require(odometer == null || odometer in 0..9_999_999) { "Проверьте одометр" }
        require(startOdometer == null || odometer == null || odometer >= startOdometer) {
            "Конечный одометр меньше начального"
        }
        // Amounts outside the range are accepted only when dailyCosts exists and the amount equals
        // the current value.
        require((rent in 0L..100_000_000L || dailyCosts != null && rent == this.rent) &&
            (insurance in 0L..100_000_000L || dailyCosts != null && insurance == this.insurance)) {
            "Проверьте расходы"
        }
        // The exact insurance survives only with insuranceMonth. An unchanged amount keeps the
        // prior decimal, a changed one becomes its whole value, and without a month it becomes
        // null.
        val insuranceDecimal = insuranceMonth?.let {
            if (insurance == this.insurance) insuranceExact else BigDecimal.valueOf(insurance)
        }
        val closed = copy(
            endedAt = now, endOdometer = odometer,
            pauses = pauses.dropLast(1) + Pause(pauses.last().start, now), rent = rent,
            insurance = insurance, insuranceExact = insuranceDecimal
        )
        // Otherwise only the changed amounts are passed on, and insurance is passed only when no
        // insuranceMonth is set; unchanged amounts pass as null.
        if (standalone) return closed
        return DailyShiftCosts.withManualAmounts(
            closed,
            rent.takeIf { it != this.rent },
            insurance.takeIf { insuranceMonth == null && it != this.insurance },
        )
    }

    fun addTrip(trip: Trip): Shift {
        checkTime(trip.receivedAt)
        require(endedAt == null && !paused) { "Заказ можно добавить только в активную смену" }
        require(trips.none { it.id == trip.id }) { "Этот заказ уже добавлен" }
        return copy(trips = trips + trip)
    }

    /**
     * An expense with the same id is replaced. An energy expense on an open shift forces formula
     * v2. No time or state checks apply here.
     */
    fun addExpense(expense: Expense) = copy(
        expenses = expenses.filterNot { it.id == expense.id } + expense,
        formulaVersion = if (expense.energy != null && endedAt == null) "azimuth-local-v2" else formulaVersion,
    )

    /**
     * Bonuses are summed as decimals and rounded half-up once, so 10.4 + 10.4 gives 21 where
     * per-item rounding would give 20. Fleet bonuses with no known amount count as zero.
     * longValueExact throws if the sum exceeds Long.
     */
    fun onHand(): Long = (reportedIncome ?: 0L) + trips.sumOf { it.onHand() } +
        bonuses.fold(BigDecimal.ZERO) { total, operation ->
            // With the patent tax status both tax amounts of an operation are zeroed
            val bonus = if (config.taxStatus == "patent") operation.copy(tax = 0L, unpaidTax = 0L) else operation
            total + if (bonus.source == "yandex_fleet")
                bonus.knownOnHand() ?: BigDecimal.ZERO
            else requireNotNull(bonus.onHand())
        }.setScale(0, RoundingMode.HALF_UP).longValueExact() + incomes.sumOf { it.amount }

    fun completedTripCount() = trips.count { !it.cancelled }
    /**
     * Odometer units times 1,000, so readings of 100 and 112 give 12,000.
     */
    fun enteredMeters(): Long? = if (startOdometer != null && endOdometer != null) (endOdometer - startOdometer) * 1_000 else null
    /**
     * True when either odometer reading is missing or the odometer distance is shorter than the
     * trips' total.
     */
    fun incompleteMileage(): Boolean = enteredMeters()?.let { it < trips.sumOf { trip -> trip.meters } } ?: true
    fun totalMeters() = maxOf(enteredMeters() ?: 0, trips.sumOf { it.meters })
    /**
     * By default now is the end, else the latest trip completion, else the start.
     */
    fun finances(now: Long = endedAt ?: trips.maxOfOrNull { it.completedAt } ?: startedAt) =
        ShiftFinances.calculate(this, now)
    fun fuelCost() = kopecks(finances().fuel)
    fun maintenanceCost() = kopecks(finances().maintenance)
    fun costs() = kopecks(finances().costs)
    fun cleanIncome() = kopecks(finances().clean)
    fun workMillis(now: Long): Long {
        // For a closed shift with a fleet, work ends at the latest trip completion, or at the
        // start when there are no trips. A standalone shift ends at endedAt, and an open one at
        // now, but never before the start.
        val end = endedAt?.let { if (standalone) it else trips.maxOfOrNull { trip -> trip.completedAt } ?: startedAt } ?: now.coerceAtLeast(startedAt)
        return activeBetween(startedAt, end)
    }

    fun activeBetween(start: Long, end: Long): Long {
        val calendar = end - start
        // Each pause is clipped to the window, and an open pause runs to its end. For a window of
        // 0..100 with an open pause from 80, 20 is paused and 80 remains.
        val paused = pauses.sumOf {
            ((it.end ?: end).coerceAtMost(end) - it.start.coerceAtLeast(start)).coerceAtLeast(0L)
        }
        return (calendar - paused).coerceAtLeast(0L)
    }

    fun tripWorkMillis(trip: Trip): Long {
        val index = trips.indexOfFirst { it.id == trip.id }
        require(index >= 0)
        // A trip's window begins when the previous trip completed, or at the shift start for the
        // first trip. An unknown trip fails the require.
        val start = if (index == 0) startedAt else trips[index - 1].completedAt
        return activeBetween(start, trip.completedAt)
    }

    fun hourly(now: Long): Long? {
        val millis = workMillis(now)
        // On-hand income is scaled to one hour of work; the result is null when no work time has
        // accrued.
        return if (millis <= 0) null else ratio(onHand(), 3_600_000, millis)
    }

    companion object {
        fun start(id: String, now: Long, odometer: Long?, config: DriverConfig): Shift {
            // Creates an open shift with no pauses, trips or costs; config supplies the default
            // rent and insurance.
            require(now >= 0 && (odometer == null || odometer in 0..9_999_999)) { "Проверьте одометр" }
            return Shift(id, now, null, odometer, null, config)
        }
    }
}
