/*
 * Immutable value holder for a fleet shift's state; every field defaults to null or false, so
 * FleetShiftState() gives a blank state.
 */
package ru.dalvitra.driverassistant.product

data class FleetShiftState(
    val presence: FleetPresence? = null,
    val stable: String? = null,
    val offlineSince: Long? = null,
    val proposal: FleetShiftProposal? = null,
    val consumed: Boolean = false,
    val confirmedId: String? = null,
    val connected: Boolean? = null,
    val reminderAt: Long? = null,
    val expiresAt: Long? = null
)
