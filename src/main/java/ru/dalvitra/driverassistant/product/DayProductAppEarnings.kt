/*
 * Forwards a snapshot and a tick to DayAccounting.calculate and suspends while it runs.
 */
package ru.dalvitra.driverassistant.product

private suspend fun dayProductAppEarnings(state: ProductSnapshot, tick: Long) = DayAccounting.calculate(state, tick)
