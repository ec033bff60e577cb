/*
 * Sets a bar's accessibility description: its label on one line, then either a pending notice or
 * the formatted amount with an incomplete-data note.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.math.BigDecimal

private class BarContentDescription(
    private val point: AnalyticsPoint,
    private val pending: Boolean,
    private val amount: BigDecimal?,
    private val chartMetric: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(`$this$semantics`: SemanticsPropertyReceiver) {
                // amount must be non-null whenever pending is false, or the !! throws.
                `$this$semantics`.contentDescription = "${point.label.replace('\n', ' ')}: ${if (pending) "Доход ещё не указан" else "${money(amount!!)}${if (point.incomplete(chartMetric)) ", данные неполные" else ""}"}"
            
    }
}
