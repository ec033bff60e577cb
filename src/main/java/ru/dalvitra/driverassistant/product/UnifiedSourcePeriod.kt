/*
 * Immutable source period; until and bindingId may be null.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedSourcePeriod(
    val id: String,
    val from: Long,
    val until: Long?,
    val source: String,
    val bindingId: String?,
)
