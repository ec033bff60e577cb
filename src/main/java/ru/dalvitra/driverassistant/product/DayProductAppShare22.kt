/*
 * Captures a list of work days and five string states, then hands all six, in constructor order,
 * to dayProductAppLambda96Share each time it is invoked.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppShare22(private val workDays: List<DayEarnings>, private val resultDay: MutableState<String>, private val selected: MutableState<String>, private val historyDay: MutableState<String>, private val shareDay: MutableState<String>, private val route: MutableState<String>) : () -> Unit {
    override fun invoke() = dayProductAppLambda96Share(workDays, resultDay, selected, historyDay, shareDay, route)
}
