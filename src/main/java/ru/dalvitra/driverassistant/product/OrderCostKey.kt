/*
 * Key made of order id, shift id and day, compared by data-class equality.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class OrderCostKey(val id: String, val shiftId: String, val day: LocalDate)
