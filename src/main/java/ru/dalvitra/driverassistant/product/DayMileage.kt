/*
 * Holds distances in meters per date for one shift, checked when it is built.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayMileage(
    val shiftId: String,
    val meters: Map<LocalDate, Long>,
) {
    init {
        require(shiftId.isNotBlank() && shiftId.length <= 200)
        require(meters.isNotEmpty() && meters.size <= 20_000)
        // Only years 1970 to 9999 are accepted.
        require(meters.keys.all { it.year in 1970..9999 })
        // Each distance must be between 0 and 9,999,999,000 meters.
        require(meters.values.all { it in 0..9_999_999_000L })
    }
}
