/*
 * Construction throws unless day parses as an ISO date and both amounts lie in 0..100,000,000.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class ShiftDayCost(val day: String, val rent: Long, val insurance: Long) {
    init {
        LocalDate.parse(day)
        require(rent in 0L..100_000_000L && insurance in 0L..100_000_000L)
    }
}
