/*
 * Pairs a snapshot with its time conflicts, empty unless given.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedShiftResult(
    val value: UnifiedSnapshot,
    val conflicts: List<UnifiedTimeConflict> = emptyList()
)
