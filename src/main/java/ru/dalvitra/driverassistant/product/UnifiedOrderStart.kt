/*
 * Records an order's start time at one revision, tied to a binding.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedOrderStart(
    val orderId: String,
    val revision: Long,
    val bindingId: String,
    val at: Long
)
