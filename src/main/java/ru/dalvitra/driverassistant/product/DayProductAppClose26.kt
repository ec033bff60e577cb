/*
 * Wraps dayProductAppClose as a no-argument callback that carries its route, shareDay and
 * operationId states with it.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppClose26(private val route: MutableState<String>, private val shareDay: MutableState<String>, private val operationId: MutableState<String>) : () -> Unit {
    override fun invoke() = dayProductAppClose(route, shareDay, operationId)
}
