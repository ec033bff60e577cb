/*
 * Order entry with its shift, and optional maintenance balance, before and after.
 */
package ru.dalvitra.driverassistant.product

data class OrderPreview(
    val entry: OrderEntry,
    val before: Shift,
    val after: Shift,
    val fundBefore: MaintenanceBalance? = null,
    val fundAfter: MaintenanceBalance? = null,
)
