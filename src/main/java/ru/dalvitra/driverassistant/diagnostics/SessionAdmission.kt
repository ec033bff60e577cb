/*
 * Result of checking whether a session may start, with the block reason.
 */
package ru.dalvitra.driverassistant.diagnostics

internal sealed interface SessionAdmission {
    data object Allowed : SessionAdmission

    data class Blocked(val reason: SessionStartBlockReason) : SessionAdmission
}
