/*
 * Immutable value pairing a session id with its start time in milliseconds; data class equality
 * compares both fields.
 */
package ru.dalvitra.driverassistant.diagnostics

internal data class ActiveDiagnosticSession(
    val id: String,
    val startedAtMs: Long
)
