/*
 * Plain value holder pairing a status with its change and observation times.
 */
package ru.dalvitra.driverassistant.product

data class FleetPresence(val status: String, val changedAt: Long, val observedAt: Long)
