/*
 * Holds a day book whose constructor checks the zone ID, the size limits, strictly rising term
 * start dates, unique record days and unique mileage shift IDs.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import java.time.ZoneId

/** Сменная книга. */
data class DayBook(
    val zone: String,
    val terms: List<DayTerms>,
    val records: List<DayRecord> = emptyList(),
    val mileage: List<DayMileage> = emptyList(),
) {
    init {
        ZoneId.of(zone)
        require(terms.isNotEmpty() && terms.size <= 20000 && records.size <= 20000 && mileage.size <= 20000)
        require(terms.zipWithNext().all { (a, b) -> a.from < b.from })
        require(records.map { it.day }.distinct().size == records.size)
        require(mileage.map { it.shiftId }.distinct().size == mileage.size)
        require(records.all { it.day >= terms.first().from })
    }

    /**
     * Returns the latest terms starting on or before the day; days before every start date get the
     * first terms.
     */
    internal fun termsAt(day: LocalDate): DayTerms =
        terms.findLast { it.from <= day } ?: terms.first()
}
