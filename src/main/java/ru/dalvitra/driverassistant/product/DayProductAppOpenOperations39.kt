/*
 * Holds the operationsDay and operations states; when given a LocalDate, it passes both, followed
 * by that date, to dayProductAppOpenOperations.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class DayProductAppOpenOperations39(private val operationsDay: MutableState<String>, private val operations: MutableState<Boolean>) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) = dayProductAppOpenOperations(operationsDay, operations, date)
}
