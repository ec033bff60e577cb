/*
 * Captures the operations flag together with the selected and operationsDay states, so
 * dayProductAppCloseOperations can stand in as a no-argument callback.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppCloseOperations14(private val operations: MutableState<Boolean>, private val selected: MutableState<String>, private val operationsDay: MutableState<String>) : () -> Unit {
    override fun invoke() = dayProductAppCloseOperations(operations, selected, operationsDay)
}
