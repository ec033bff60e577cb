/*
 * Action that marks a period as chosen and records which bar was picked, either by shift id or by
 * period start.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class PeriodSelectAction(
    private val chartMode: String,
    private val shifts: List<Shift>,
    private val index: Int,
    private val periods: List<AnalyticsPeriod>,
    private val periodChosen: MutableState<kotlin.Boolean>,
    private val selectedId: MutableState<kotlin.String>,
    private val day: MutableState<kotlin.String>,
) : () -> Unit {
    override fun invoke() {
                periodChosen.value = true
                // index must be in range of shifts in shift mode, and of periods otherwise.
                if (chartMode == "shift") selectedId.value = shifts[index].id else day.value = periods[index].from.toString()
    }
}
