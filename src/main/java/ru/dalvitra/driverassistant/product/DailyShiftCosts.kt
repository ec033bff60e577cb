/*
 * Keeps each shift's rent and insurance as amounts per calendar day, and shares out automatic
 * daily charges so that one day's rent or insurance is charged only once across shifts and
 * standalone manual expenses. A shift enters through begin, which appends it to the snapshot and
 * runs reconcile. Both reconcile and withManualAmounts use split for proportional shares and days
 * for the span of calendar days. Manual flags freeze a shift's stored amounts, while automatic
 * amounts are worked out again on every reconcile from the config and the days already claimed.
 * details turns the stored days into Russian text, using sourceText to name what already paid a
 * day.
 */
package ru.dalvitra.driverassistant.product

import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DailyShiftCosts {
    /**
     * Starts the day ledger empty and lets reconcile fill in the days. The shift id must not
     * already be in state, because single() needs exactly one match.
     */
    fun begin(state: ProductSnapshot, shift: Shift, now: Long): Shift {
        val prepared = InsuranceLedger.begin(state, shift, now)
        // dailyInsuranceRate stays null for insurance tied to a month, so reconcile charges no
        // daily insurance and keeps the prepared insurance total.
        val active = prepared.copy(
            dailyCosts = emptyList(),
            dailyInsuranceRate = if (prepared.insuranceMonth == null) prepared.insurance else null,
        )
        return reconcile(state.copy(shifts = state.shifts + active), now).shifts.single { it.id == shift.id }
    }

    /**
     * Lists local dates in the shift's zone from the start day to the last day. An open shift runs
     * to now. A closed one runs to the latest of its end, its last trip (unless standalone) and
     * the completion of a retained last order.
     */
    private fun days(state: ProductSnapshot, s: Shift, now: Long): List<LocalDate> {
        val first = OutsideOperations.today(s.startedAt, s.config.zone)
        // The last order extends the shift only while it is retained and fits into the shift interval.
        val retainedOrder = state.orders.singleOrNull { it.shiftId == s.id && it.incoming.id == s.lastOrderId }?.incoming
            ?.takeIf { order ->
                val received = order.receivedAt ?: return@takeIf false
                val completed = order.completedAt ?: return@takeIf false
                // The order must be completed or cancelled, received inside the shift, completed
                // no later than now, and pass OrderImport.fitsInterval.
                s.retainLastOrder &&
                    order.status in listOf("completed", "cancelled") && received >= s.startedAt &&
                    received < (s.endedAt ?: now) && completed <= now &&
                    OrderImport.fitsInterval(s, order.id, received, completed, now)
            }
        val retainedDay = retainedOrder?.completedAt
        val balanceDay = s.endedAt?.let { ended ->
            maxOf(ended, if (s.standalone) ended else s.trips.maxOfOrNull { it.completedAt } ?: ended, retainedDay ?: ended)
        }
        // One millisecond is taken off so that an end exactly at midnight adds no extra day. A
        // shift from 22:00 on day one to 00:00 on day three covers only days one and two. Clamping
        // to startedAt always keeps the start day.
        val last = OutsideOperations.today(
            balanceDay?.let { maxOf(s.startedAt, it - 1) } ?: maxOf(s.startedAt, now),
            s.config.zone,
        )
        return generateSequence(first) { it.plusDays(1) }.takeWhile { it <= last }.toList()
    }

    /**
     * Splits total in proportion to the weights, rounding each share down. Example: 100 over [1,
     * 1, 1] gives 33, 33, 34, and 500 over [0, 0] gives [500, 0]. Zero-weight entries get 0.
     */
    private fun split(total: Long, weights0: List<Long>): List<Long> {
        // Without positive weights the whole amount goes to the first entry.
        val weights = if (weights0.isEmpty() || weights0.sum() > 0) weights0 else weights0.indices.map { if (it == 0) 1L else 0L }
        // Empty weights give an empty list whatever the total.
        if (weights.isEmpty()) return emptyList()
        val sum = weights.sum().toBigDecimal()
        val last = weights.indexOfLast { it > 0 }
        var left = total
        // The last positive entry takes the rounding remainder.
        return weights.mapIndexed { index, weight ->
            val part = if (index == last) left else total.toBigDecimal().multiply(weight.toBigDecimal())
                .divide(sum, 0, RoundingMode.DOWN).longValueExact()
            left -= part
            part
        }
    }

    /**
     * Spreads manually entered totals over the existing days in proportion to their current
     * amounts and marks that kind as manual, so reconcile keeps it instead of working it out
     * again. A null amount leaves its kind as it is. Insurance is ignored when tied to a month.
     * The flags only ever turn on here.
     */
    fun withManualAmounts(s: Shift, rent: Long?, insurance: Long?): Shift {
        val current = s.dailyCosts ?: return s
        if (s.standalone || rent == null && insurance == null) return s
        val distributedRent = rent?.let { total -> split(total, current.map(ShiftDayCost::rent)) }
        val distributedInsurance = insurance?.takeIf { s.insuranceMonth == null }?.let { total ->
            split(total, current.map(ShiftDayCost::insurance))
        }
        val changed = current.mapIndexed { index, day ->
            day.copy(rent = distributedRent?.get(index) ?: day.rent, insurance = distributedInsurance?.get(index) ?: day.insurance)
        }
        return s.copy(
            rent = changed.sumOf(ShiftDayCost::rent),
            insurance = if (s.insuranceMonth != null) s.insurance else changed.sumOf(ShiftDayCost::insurance),
            dailyCosts = changed,
            manualDailyRent = s.manualDailyRent || distributedRent != null,
            manualDailyInsurance = s.manualDailyInsurance || distributedInsurance != null,
        )
    }

    /**
     * Rebuilds the ledgers in three passes: re-spread manual amounts over the current days, record
     * the (day, kind) pairs already paid, then assign automatic amounts to the days that are still
     * free.
     */
    fun reconcile(state: ProductSnapshot, now: Long): ProductSnapshot {
        if (state.shifts.none { it.dailyCosts != null }) return state
        // Set.add returns false for a pair already present, which is how a second charge for the
        // same day and kind is refused.
        val paidKinds = mutableSetOf<Pair<LocalDate, String>>()
        // Manually edited amounts are first spread over the shift's current calendar days.
        val normalized = state.shifts.map { s ->
            val costs = s.dailyCosts
            // Example: manual rent of 3000 was stored only for a day no longer in range, and the
            // shift now spans two days. The weights are [0, 0], so the first day takes all 3000
            // and the total is kept.
            if (costs == null || !(s.manualDailyRent || s.manualDailyInsurance)) s else {
                val calendarDays = days(state, s, now)
                val rent = split(costs.sumOf { it.rent }, calendarDays.map { day ->
                    costs.firstOrNull { it.day == day.toString() }?.rent ?: 0L
                })
                val insurance = split(costs.sumOf { it.insurance }, calendarDays.map { day ->
                    costs.firstOrNull { it.day == day.toString() }?.insurance ?: 0L
                })
                s.copy(
                    dailyCosts = calendarDays.mapIndexed { index, day ->
                        ShiftDayCost(day.toString(), rent[index], insurance[index])
                    },
                )
            }
        }
        // Shifts without a ledger claim only their start day, for each kind they charged. Manual
        // ledgers claim each day with a positive amount. Automatic amounts are not claimed here,
        // so the next pass can assign them again without blocking itself.
        normalized.forEach { s ->
            val costs = s.dailyCosts
            if (costs == null) {
                val day = OutsideOperations.today(s.startedAt, s.config.zone)
                if (s.rent > 0) paidKinds += day to "rent"
                if (s.insuranceMonth == null && s.insurance > 0) paidKinds += day to "insurance"
            } else {
                costs.forEach { day ->
                    if (s.manualDailyRent && day.rent > 0) paidKinds += LocalDate.parse(day.day) to "rent"
                    if (s.manualDailyInsurance && day.insurance > 0) paidKinds += LocalDate.parse(day.day) to "insurance"
                }
            }
        }
        // An accepted manual expense outside any shift, with a positive amount, also claims its
        // day and kind.
        state.outside.filter { it.acceptedShiftId == null }.mapNotNull { it.accepted }
            .forEach { op ->
                if (op.amount > 0 && op.source == "manual") when (op.kind) {
                    "rent" -> paidKinds += LocalDate.parse(op.day) to "rent"
                    "insurance" -> paidKinds += LocalDate.parse(op.day) to "insurance"
                }
            }
        val distributed = mutableMapOf<String, Shift>()
        // Earlier shifts claim a day's automatic rent and insurance first.
        normalized.sortedWith(compareBy(Shift::startedAt, Shift::id)).forEach { current ->
            val costs = current.dailyCosts
            if (costs == null) {
                distributed[current.id] = current
                return@forEach
            }
            val changed = days(state, current, now).map { day ->
                val stored = costs.firstOrNull { it.day == day.toString() }
                val rent = when {
                    current.manualDailyRent -> stored?.rent ?: 0L
                    // Thanks to short-circuiting, a shift with no configured rent claims nothing,
                    // so a later shift with rent can still charge that day.
                    current.config.rent <= 0 || !paidKinds.add(day to "rent") -> 0L
                    else -> current.config.rent
                }
                // A null rate counts as zero, so no daily insurance is charged or claimed.
                val rate = current.dailyInsuranceRate ?: 0L
                val insurance = when {
                    current.manualDailyInsurance -> stored?.insurance ?: 0L
                    rate <= 0 || !paidKinds.add(day to "insurance") -> 0L
                    else -> rate
                }
                ShiftDayCost(day.toString(), rent, insurance)
            }
            // Totals follow the days. For insurance tied to a month, the existing insurance total
            // is kept.
            distributed[current.id] = current.copy(
                dailyCosts = changed,
                rent = changed.sumOf(ShiftDayCost::rent),
                insurance = if (current.dailyInsuranceRate != null) changed.sumOf(ShiftDayCost::insurance) else current.insurance,
            )
        }
        // Keeps the snapshot's original order. Each shift is in distributed because every
        // normalized shift was stored above.
        return state.copy(shifts = state.shifts.map { distributed.getValue(it.id) })
    }

    /**
     * Builds the display text for a shift's daily rent and insurance, or returns null without a
     * ledger. A charged day is described as counted at shift start (the start day) or at 00:00. A
     * zero day names where it was already counted.
     */
    fun details(state: ProductSnapshot, s: Shift): DailyCostDetails? {
        val costs = s.dailyCosts ?: return null
        val locale = Locale.forLanguageTag("ru-RU")
        val date = DateTimeFormatter.ofPattern("d MMMM", locale)
        val time = DateTimeFormatter.ofPattern("HH:mm", locale)
        // Days where both rent and insurance are configured but nothing was charged in this shift.
        val duplicateRent = costs.filter { day ->
            s.config.rent > 0 && (s.dailyInsuranceRate ?: 0L) > 0 &&
                day.rent == 0L && day.insurance == 0L
        }
        // Holds only when the shift charged something on some day and, for every day with neither
        // charge, rent and insurance have the same source. Those days then leave both descriptions
        // and are told once in the note.
        val sameSource = duplicateRent.isNotEmpty() && costs.any { day -> day.rent > 0 || day.insurance > 0 } &&
            duplicateRent.all { duplicate ->
                sourceText(state, s, time, date, duplicate.day, true) ==
                    sourceText(state, s, time, date, duplicate.day, false)
            }
        fun description(rent: Boolean): String? {
            // A kind with no configured rent, or a zero daily insurance rate, gets no description.
            if (rent && s.config.rent == 0L || !rent && (s.dailyInsuranceRate ?: 0L) == 0L) return null
            return costs.filterNot { sameSource && it in duplicateRent }.joinToString("\n") { day ->
                val amount = if (rent) day.rent else day.insurance
                "За ${formatDate(date, day.day)} · ${if (amount == 0L) "уже учтена ${sourceText(state, s, time, date, day.day, rent)}" else "учтена ${if (day.day == OutsideOperations.today(s.startedAt, s.config.zone).toString()) "при начале смены" else "в 00:00"}"}"
            }
        }
        val rentDescription = description(true)
        val insuranceDescription = description(false)
        // The note lines are always built but returned only when sameSource holds; otherwise the
        // note is null.
        val noteLines = duplicateRent.map { day ->
            "За ${formatDate(date, day.day)} аренда и страховка учтены ${sourceText(state, s, time, date, day.day, true)}. Здесь повторно не вычитаются."
        }
        return DailyCostDetails(
            rentDescription,
            insuranceDescription,
            noteLines.joinToString("\n").takeIf { sameSource },
        )
    }

    private fun formatDate(formatter: DateTimeFormatter, day: String): String = LocalDate.parse(day).format(formatter)

    /**
     * Formats epoch milliseconds in the shift's configured zone.
     */
    private fun formatTime(shift: Shift, formatter: DateTimeFormatter, timestamp: Long): String =
        Instant.ofEpochMilli(timestamp).atZone(ZoneId.of(shift.config.zone)).format(formatter)

    /**
     * Names where a day's rent or insurance was already counted. A manual expense outside shifts
     * for that date and kind comes first, then the first other shift in snapshot order that
     * charged it, and otherwise a generic "earlier" text.
     */
    private fun sourceText(
        snapshot: ProductSnapshot,
        shift: Shift,
        time: DateTimeFormatter,
        date: DateTimeFormatter,
        day: String,
        rent: Boolean,
    ): String {
        if (snapshot.outside.any { order ->
                order.acceptedShiftId == null && order.accepted?.let { operation ->
                        operation.source == "manual" && operation.day == day &&
                            operation.kind == if (rent) "rent" else "insurance"
                    } == true
            }) return "в расходах вне смен"
        // A candidate with a ledger counts only through a positive amount on that date. One
        // without a ledger counts if it started that day and charged the kind, with insurance
        // counting only when not tied to a month.
        val source = snapshot.shifts.firstOrNull { candidate ->
            candidate.id != shift.id && candidate.dailyCosts?.any { amount ->
                amount.day == day && (if (rent) amount.rent else amount.insurance) > 0
            } ?: (OutsideOperations.today(candidate.startedAt, candidate.config.zone).toString() == day &&
                candidate.let { if (rent) it.rent > 0 else it.insuranceMonth == null && it.insurance > 0 })
        } ?: return "ранее за эту дату"
        // Dates and times use the viewed shift's zone, not the source's. endDay equals sourceDay
        // only when endedAt is set, so requireNotNull there cannot fail. An open source shift is
        // shown as running until now.
        val sourceDay = OutsideOperations.today(source.startedAt, shift.config.zone).toString()
        val endDay = source.endedAt?.let { OutsideOperations.today(it, shift.config.zone).toString() }
        return if (endDay == sourceDay)
            "в смене ${formatTime(shift, time, source.startedAt)}–${formatTime(shift, time, requireNotNull(source.endedAt))}"
        else "в смене ${formatDate(date, sourceDay)}, ${formatTime(shift, time, source.startedAt)} — ${if (endDay == null) "сейчас" else "${formatDate(date, endDay)}, ${formatTime(shift, time, source.endedAt!!)}"}"
    }
}
