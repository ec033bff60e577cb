/*
 * Bundles an optional snapshot with UI callbacks. Every callback defaults to a no-op, except hint,
 * which is null when absent, so a default instance is inert.
 */
package ru.dalvitra.driverassistant.product

internal data class UnifiedControl(
    val state: ProductSnapshot? = null,
    val dismiss: (String) -> Unit = {},
    val cancel: (String) -> Unit = {},
    val restore: (String, Boolean) -> Unit = { _, _ -> },
    val fallback: (String, Long, () -> Unit) -> Unit = { _, _, _ -> },
    val hint: ((String, String) -> Unit)? = null,
    val edit: (Shift, List<String>, () -> Unit) -> Unit = { _, _, _ -> },
    val startOrders: (UnifiedOrderStart?, Long?, () -> Unit) -> Unit = { _, _, _ -> },
)
