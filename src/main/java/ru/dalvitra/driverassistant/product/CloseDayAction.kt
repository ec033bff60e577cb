/*
 * Bundles the back callback, the day-change callback and the selected-day state into a no-argument
 * function that hands all three to closeDay when invoked.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

internal class CloseDayAction(
    private val back: () -> Unit,
    private val dayChanged: (String) -> Unit,
    private val selectedDay: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        closeDay(back, dayChanged, selectedDay)
    }
}
