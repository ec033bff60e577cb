/*
 * Carries explicit-accounting state flags, an optional error, a confirmed snapshot and a start
 * callback that does nothing by default.
 */
package ru.dalvitra.driverassistant.product

data class ExplicitAccountingControl(
    val required: Boolean = false,
    val reset: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val start: (DriverConfig, DayTerms, List<ExpenseCategory>, () -> Unit) -> Unit =
        { _, _, _, _ -> },
    val editsLocked: Boolean = false,
    val confirmed: ProductSnapshot? = null
)
