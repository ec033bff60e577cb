/*
 * Builds a chart point's screen-reader description: its label with line breaks turned into spaces,
 * then either a note that income is not yet entered or the formatted amount.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.math.BigDecimal

private class PointDescription(
    private val point: AnalyticsPoint,
    private val pending: Boolean,
    private val amount: BigDecimal?,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Amount must be non-null whenever pending is false, or the forced unwrap throws.
        semantics.contentDescription = "${point.label.replace('\n', ' ')}: ${if (pending) "Доход ещё не указан" else money(amount!!)}"
    }
}
