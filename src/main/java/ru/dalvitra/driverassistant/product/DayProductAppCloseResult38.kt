/*
 * Binds the resultDay and resultShiftId states to dayProductAppCloseResult, giving a callback that
 * takes no arguments.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppCloseResult38(private val resultDay: MutableState<String>, private val resultShiftId: MutableState<String>) : () -> Unit {
    override fun invoke() = dayProductAppCloseResult(resultDay, resultShiftId)
}
