/*
 * Pairs a ShiftEvent with an optional shift id and optional at value.
 */
package ru.dalvitra.driverassistant.product

data class DayEvent(
    val event: ShiftEvent,
    val shiftId: String?,
    val at: Long?,
)
