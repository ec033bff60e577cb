/*
 * Draws one shift event row of a lazy list and turns its callbacks into writes on state held by
 * the caller. Trip and bonus choices set their ids directly, while an expense goes through
 * openExpense with the dialog holder.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProductShiftItem12(
    private val items: List<*>,
    private val selected: Shift,
    private val tripId: MutableState<String>,
    private val expenseId: MutableState<String>,
    private val dialog: MutableState<DialogRequest?>,
    private val bonusId: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index] as ShiftEvent
        // Times are shown in the selected shift's configured zone.
        ShiftEventRow(
            event = event,
            timeZone = selected.config.zone,
            onTrip = { tripId.value = it },
            onExpense = {
                openExpense(
                    expenseId = expenseId,
                    dialog = dialog,
                    value = it
                )
            }) {
            // This trailing lambda is the bonus callback.
            bonusId.value = it
        }
    }
}
