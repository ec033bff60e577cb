/*
 * Holds one notice with per-key version numbers and a read flag, ordered by updatedAt in the
 * notice comparators.
 */
package ru.dalvitra.driverassistant.product

data class ProductNotice(
    val id: String,
    val title: String,
    val body: String,
    val versions: Map<String, Long>,
    // Ключ сортировки (новее — выше).
    val updatedAt: Long,
    val read: Boolean = false,
    val shiftId: String? = null,
)
