/*
 * Handles a chart bar tap by writing that bar's selection into shared Compose state.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class ChartBarAction(
    private val chartMode: String,
    private val shifts: List<Shift>,
    private val index: Int,
    private val periods: List<AnalyticsPeriod>,
    private val selectedIdState: MutableState<String>,
    private val dayState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only the list for the current mode is indexed; any mode other than "shift" stores the
        // period's start as a day string.
        if (chartMode == "shift") selectedIdState.value = shifts[index].id else dayState.value = periods[index].from.toString()
    }
}
