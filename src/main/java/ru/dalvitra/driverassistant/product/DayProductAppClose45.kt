/*
 * Binds route, shareDay and operationId to dayProductAppClose so the call can be passed on as a
 * plain no-argument callback.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppClose45(private val route: MutableState<String>, private val shareDay: MutableState<String>, private val operationId: MutableState<String>) : () -> Unit {
    override fun invoke() = dayProductAppClose(route, shareDay, operationId)
}
