/*
 * Holds one shift proposal: its id, kind and optional shift id.
 */
package ru.dalvitra.driverassistant.product

data class FleetShiftProposal(val id: String, val kind: String, val shiftId: String?)
