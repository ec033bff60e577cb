/*
 * Immutable value holding a shift before and after applying order entries, with string-keyed
 * issues and transfers, an optional maintenance balance and a timestamp.
 */
package ru.dalvitra.driverassistant.product

data class ShiftUpdatesPreview(
    val source: ProductSnapshot,
    val before: Shift,
    val entries: List<OrderEntry>,
    val issues: Map<String, String>,
    val after: Shift?,
    val fund: MaintenanceBalance?,
    val now: Long,
    val transfers: Map<String, String> = emptyMap(),
    val affected: Set<String> = setOf(before.id),
    val bonuses: List<OutsideEntry> = emptyList()
)
