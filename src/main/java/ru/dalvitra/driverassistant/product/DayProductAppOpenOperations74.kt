/*
 * Keeps the operationsDay and operations states so that each date handed in is forwarded with them
 * to dayProductAppOpenOperations.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class DayProductAppOpenOperations74(private val operationsDay: MutableState<String>, private val operations: MutableState<Boolean>) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) = dayProductAppOpenOperations(operationsDay, operations, date)
}
