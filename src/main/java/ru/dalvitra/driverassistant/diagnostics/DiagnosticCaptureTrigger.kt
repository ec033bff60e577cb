/*
 * Closed set of three capture trigger constants, whose ordinals follow declaration order.
 */
package ru.dalvitra.driverassistant.diagnostics

internal enum class DiagnosticCaptureTrigger {
    AccessibilityEvent,
    MarkerWindow,
    PeriodicSample
}
