/*
 * Holds pricing terms in force from a date; construction throws IllegalArgumentException when any
 * field is outside its allowed range.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class DayTerms(
    val from: LocalDate,
    val rent: Long,
    val rentMinute: Int,
    val insurance: Long,
    val insurancePeriod: String,
    val insuranceMinute: Int,
    val insuranceIncluded: Boolean,
    val maintenancePrice: Long,
    val maintenanceIntervalKm: Long,
    val maintenanceIncluded: Boolean,
) {
    init {
        require(from.year in 1970..9999)
        listOf(rent,insurance,maintenancePrice).forEach{require(it in 0..100_000_000L)}
        // Minutes count from midnight, so 1439 is 23:59.
        require(rentMinute in 0..1439);require(insuranceMinute in 0..1439)
        require(insurancePeriod in listOf("daily","monthly"))
        // The interval must be at least 1 km.
        require(maintenanceIntervalKm in 1..1_000_000L)
    }
}
