/*
 * Keeps a per-day ledger of shifts, day records, mileage and rental terms for snapshots that have
 * no unified accounting. It checks that ledger, computes daily earnings and applies edits. Each
 * edit returns a copy. putRecord, putMileage and changeTerms run validate on the result, so an
 * edit that breaks a rule throws IllegalArgumentException instead of returning. calculate hands
 * off to UnifiedPresentation when unified data exists. Otherwise it splits shifts into day work
 * and gathers rent, insurance, maintenance, expenses and other income per day for
 * StandaloneDays.calculate. invalidateIncome unconfirms the day records touched by a changed
 * shift's timing.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

object DayAccounting {
    /**
     * Returns nothing and throws through require on the first broken rule.
     */
    fun validate(state: ProductSnapshot) {
        require(state.unified == null) { "Use the unified accounting writer" }
        val day = requireNotNull(state.dayBook)
        require(state.config?.zone == day.zone)
        // Every shift must use the day book's zone and must leave all per-shift income and cost
        // fields null.
        require(state.shifts.all { it.config.zone == day.zone && it.reportedIncome == null && it.dailyCosts == null && it.insuranceMonth == null && it.maintenanceCostSnapshot == null })
        require(state.orders.isEmpty() && state.outside.isEmpty())
        require(state.categories.all { it.rules.isEmpty() })
        val shifts = state.shifts.sortedBy { it.startedAt }
        // After sorting by start, each shift except the latest must be ended no later than the
        // next one starts, so at most the latest can be open.
        shifts.zipWithNext().forEach { (first, second) -> require(first.endedAt != null && first.endedAt <= second.startedAt) }
        // terms.first() throws on an empty terms list when any shift exists, and no shift may
        // start on a day before the earliest terms.
        shifts.forEach { require(OutsideOperations.today(it.startedAt, day.zone) >= day.terms.first().from) }
        shifts.forEach { shift ->
            require(shift.startedAt >= 0)
            shift.endedAt?.let { end ->
                val duration = end - shift.startedAt
                // Uses the same inclusive upper bound as the check in calculate.
                require(duration in 0L..1_728_000_000_000L)
            }
            val odometers = listOfNotNull(shift.startOdometer, shift.endOdometer)
            // The upper bound is exclusive, so 9_999_999 passes and 10_000_000 fails.
            require(odometers.all { it in 0L until 10_000_000L })
            require(shift.startOdometer == null || shift.endOdometer == null || shift.endOdometer >= shift.startOdometer)
            // cursor tracks the end of the previous pause. Pauses [10..20] then [20..open] pass,
            // but [10..20] then [15..25] fail because 15 < 20.
            var cursor = shift.startedAt
            shift.pauses.forEachIndexed { index, pause ->
                val pauseEnd = pause.end
                require(pause.start >= cursor && (pauseEnd == null || pauseEnd >= pause.start))
                shift.endedAt?.let { end -> require(pause.start <= end && (pauseEnd ?: end) <= end) }
                // Only the last pause may be open.
                require(pauseEnd != null || index == shift.pauses.lastIndex)
                cursor = pauseEnd ?: pause.start
            }
        }
        val shiftsById = shifts.associateBy { it.id }
        day.mileage.forEach { mileage ->
            val shift = requireNotNull(shiftsById[mileage.shiftId])
            // split runs only to check the mileage against its shift, and its result is dropped.
            // The shift must exist and be ended.
            StandaloneDays.split(shift, requireNotNull(shift.endedAt), mileage.meters)
        }
        require(state.shifts.flatMap { it.expenses }.all { it.createdAt > 0L })
        require(state.shifts.flatMap { it.incomes }.all { it.createdAt > 0L })
    }

    fun calculate(state: ProductSnapshot, now: Long, bridge: UnifiedLegacy.Archive? = null): List<DayEarnings> {
        // Unified data skips validation entirely.
        state.unified?.let { return UnifiedPresentation.days(it, now) }
        validate(state)
        val book = requireNotNull(state.dayBook)
        // Open shifts are measured up to now, so a shift that starts after now fails here.
        require(state.shifts.all { (it.endedAt ?: now) - it.startedAt in 0L..1_728_000_000_000L })
        val mileageByShift = book.mileage.associateBy { it.shiftId }
        val work = state.shifts.flatMap {
            // Prices are taken at the shift's end, or at now while the shift is open.
            val shift = it.copy(closingEnergyPrices = state.pricesAt(it.endedAt ?: now, it.config))
            StandaloneDays.split(shift, now, mileageByShift[it.id]?.meters)
        }
        fun rentPeriod(day: java.time.LocalDate) = book.termsAt(day).let { it.rentMinute to it.rent }
        val includedRent = StandaloneDays.periodCosts(state.shifts, now, book.zone, bridge?.coveredRentPeriodStart) { rentPeriod(it) }
        fun insurancePeriod(day: java.time.LocalDate) = book.termsAt(day).let {
            // Daily insurance is proposed only for a "daily" period that is not included in the
            // terms. Otherwise it is 0.
            it.insuranceMinute to if (!it.insuranceIncluded && it.insurancePeriod == "daily") it.insurance else 0L
        }
        val insurance = StandaloneDays.periodCosts(state.shifts, now, book.zone) { insurancePeriod(it) }
            .associate { it.day to BigDecimal.valueOf(it.proposed) }
        val outsideCosts = state.shifts.flatMap { it.expenses }
            .filterNot { it.category == "ТО" || it.category == "Топливо" }
        val outsideCostsByDay = outsideCosts.groupBy { OutsideOperations.today(it.createdAt, book.zone) }
        val otherIncome = state.shifts.flatMap { it.incomes }.groupBy { OutsideOperations.today(it.createdAt, book.zone) }
        // A day gets a cost row if it has work, an expense or an income.
        val costDays = (work.map { it.day } + outsideCostsByDay.keys + otherIncome.keys).toSet()
        val costsByDay = work.groupBy { it.day }
        val costs = costDays.map { day ->
            val dayWork = costsByDay[day].orEmpty()
            val dayTerms = book.termsAt(day)
            val monthly = if (dayTerms.insurancePeriod == "monthly" && !dayTerms.insuranceIncluded) {
                // singleOrNull yields zero when the split produces no monthly entry or more than
                // one.
                StandaloneDays.monthlyInsurance(dayWork, dayTerms.insurance).singleOrNull()?.insurance ?: BigDecimal.ZERO
            } else BigDecimal.ZERO
            val maintenance = StandaloneDays.maintenance(
                dayWork,
                dayTerms.maintenancePrice,
                dayTerms.maintenanceIntervalKm,
                dayTerms.maintenanceIncluded
            ).singleOrNull()
            // && binds tighter than ||, so the bridge cutoff applies only when a bridge is given.
            // Before its insuranceFrom day, insurance is zero.
            val daily = if (dayTerms.insuranceIncluded || bridge != null && day < OutsideOperations.today(bridge.insuranceFrom, book.zone)) {
                BigDecimal.ZERO
            } else if (dayTerms.insurancePeriod == "monthly") monthly else insurance[day] ?: BigDecimal.ZERO
            DayCosts(
                day,
                daily,
                outsideCostsByDay[day].orEmpty().fold(BigDecimal.ZERO) { sum, cost -> sum.add(BigDecimal.valueOf(cost.amount)) },
                maintenance?.maintenance ?: BigDecimal.ZERO,
                otherIncome[day].orEmpty().fold(BigDecimal.ZERO) { sum, income -> sum.add(BigDecimal.valueOf(income.amount)) },
                maintenance?.preliminary ?: false
            )
        }
        val proposedRent = includedRent.associateBy { it.day }
        val overrides = book.records.associateBy { it.day }
        val rentDays = (proposedRent.keys + overrides.keys).map { day ->
            val override = overrides[day]
            val period = proposedRent[day]
            // A day that has an override but no proposed period gets 0 proposed rent and keeps the
            // override.
            DayRent(day, period?.proposed ?: 0L, override?.rentOverride, true)
        }
        return StandaloneDays.calculate(work, book.records.map { DayIncome(it.day, it.income, it.confirmed) }, rentDays, costs)
    }

    fun putRecord(state: ProductSnapshot, expected: DayRecord?, value: DayRecord, now: Long): ProductSnapshot {
        val book = requireNotNull(state.dayBook)
        // Compare-and-set: the stored record must equal expected, which is null for a new day.
        // Duplicate records for one day also make singleOrNull return null.
        require(book.records.singleOrNull { it.day == value.day } == expected) { "День изменился. Откройте его заново" }
        require(value.day <= OutsideOperations.today(now, book.zone))
        // Confirming a day requires every shift to be ended or to start on a later day.
        if (value.confirmed) require(state.shifts.all { shift ->
            shift.endedAt != null || OutsideOperations.today(shift.startedAt, book.zone) > value.day
        }) { "Сначала завершите выход" }
        // Replaces any record for the same day, then validates the whole result.
        return state.copy(dayBook = book.copy(records = book.records.filterNot { it.day == value.day } + value)).also(::validate)
    }

    fun putMileage(state: ProductSnapshot, expected: DayMileage?, value: DayMileage): ProductSnapshot {
        val book = requireNotNull(state.dayBook)
        // Same compare-and-set as putRecord, keyed by shift id.
        require(book.mileage.singleOrNull { it.shiftId == value.shiftId } == expected)
        return state.copy(dayBook = book.copy(mileage = book.mileage.filterNot { it.shiftId == value.shiftId } + value)).also(::validate)
    }

    fun configure(state: ProductSnapshot, edited: DriverConfig, now: Long): DriverConfig {
        val current = requireNotNull(state.config)
        val old = state.pricesAt(now, current)
        val next = EnergyPrices.from(edited)
        // When both prices compare equal, the current price fields and priceConfiguredAt are kept,
        // so a save that leaves prices unchanged does not move the timestamp.
        return if (old.fuel.compareTo(next.fuel) == 0 && old.electricity.compareTo(next.electricity) == 0) {
            edited.copy(
                fuelPrice = current.fuelPrice,
                electricityPrice = current.electricityPrice,
                energyPrices = current.energyPrices,
                priceConfiguredAt = current.priceConfiguredAt
            )
        } else edited.copy(priceConfiguredAt = now)
    }

    fun changeTerms(state: ProductSnapshot, value: DayTerms, now: Long): ProductSnapshot {
        val book = requireNotNull(state.dayBook)
        val today = OutsideOperations.today(now, book.zone)
        // New terms must start after today and not before the latest terms. Equal from dates
        // replace that entry, and last() throws on empty terms.
        require(value.from > today && value.from >= book.terms.last().from)
        return state.copy(dayBook = book.copy(terms = book.terms.filterNot { it.from == value.from } + value)).also(::validate)
    }

    fun invalidateIncome(state: ProductSnapshot, changed: Shift, now: Long): DayBook {
        val book = requireNotNull(state.dayBook)
        val old = state.shifts.singleOrNull { it.id == changed.id }
        // Only start, end or pause changes invalidate income, and other edits return the book
        // unchanged.
        if (old != null && old.startedAt == changed.startedAt &&
            old.endedAt == changed.endedAt && old.pauses == changed.pauses) return book
        // The affected set joins the days of the new and old timing. A new shift, with old null,
        // adds only its own days.
        val affected = StandaloneDays.split(changed, now).map { it.day }.toSet() +
            old?.let { StandaloneDays.split(it, now).map { value -> value.day } }.orEmpty()
        return book.copy(records = book.records.map {
            if (it.day in affected) it.copy(confirmed = false) else it
        })
    }
}
