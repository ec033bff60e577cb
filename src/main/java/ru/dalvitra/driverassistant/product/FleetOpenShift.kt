/*
 * Holds an open shift's id and its paused and standalone flags.
 */
package ru.dalvitra.driverassistant.product

data class FleetOpenShift(val id: String, val paused: Boolean, val standalone: Boolean)
