/*
 * Closes an open shift and writes its per-day incomes into the day book in one step. DayCompletion
 * carries the shift and book the caller started from; completeDay checks that both still match the
 * snapshot, finishes the shift, splits it into working days, replaces that shift's mileage and
 * stores each income through DayAccounting before validating the result.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayCompletion(
    val expected: Shift,
    val book: DayBook,
    val endedAt: Long,
    val endOdometer: Long?,
    val incomes: Map<LocalDate, Long?>,
    val mileage: Map<LocalDate, Long>? = null,
)

internal fun ProductSnapshot.completeDay(
    input: DayCompletion,
    now: Long,
): ProductSnapshot {
    val state = this
    require(state.dayBook == input.book) {
        "Данные изменились. Откройте завершение заново"
    }
    /**
     * singleOrNull returns null for a missing or duplicated ID, so either case fails the next
     * check.
     */
    val current = state.shifts.singleOrNull { it.id == input.expected.id }
    require(current == input.expected) {
        "Данные изменились. Откройте завершение заново"
    }
    require(
        input.expected.endedAt == null &&
            input.endedAt >= input.expected.startedAt &&
            input.endedAt <= now,
    )
    require(
        input.endOdometer != null &&
            requireNotNull(input.expected.startOdometer) <= input.endOdometer &&
            input.endOdometer < 10_000_000L,
    )
    /**
     * A running shift is paused at the end time before it is finished; an already paused shift is
     * finished as it is.
     */
    val completed = (if (input.expected.paused) input.expected else input.expected.pause(input.endedAt))
        .finish(input.endedAt, input.endOdometer, 0L, 0L)
        .copy(closingEnergyPrices = state.pricesAt(input.endedAt, input.expected.config))
    val works = StandaloneDays.split(completed, now, input.mileage)
    require(input.incomes.keys == works.map { it.day }.toSet()) {
        "Рабочие даты изменились. Откройте завершение заново"
    }
    val updatedShifts = state.shifts.map { if (it.id == completed.id) completed else it }
    var result = state.copy(
        shifts = updatedShifts,
        dayBook = DayAccounting.invalidateIncome(state, completed, now).copy(
            mileage = input.book.mileage.filterNot { it.shiftId == completed.id }
                .plus(listOfNotNull(input.mileage?.let { DayMileage(completed.id, it) })),
        ),
    )
    input.incomes.forEach { (day, amount) ->
        val book = result.dayBook!!
        val original = book.records.singleOrNull { it.day == day }
        result = DayAccounting.putRecord(
            result,
            original,
            (original ?: DayRecord(day)).copy(income = amount),
            now,
        )
    }
    DayAccounting.validate(result)
    return result
}
