/*
 * Data class pairing a shift id with a calendar day, compared by value.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class ShiftCostKey(val id: String, val day: LocalDate)
