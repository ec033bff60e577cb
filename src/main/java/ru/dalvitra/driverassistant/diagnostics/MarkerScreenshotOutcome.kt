/*
 * Plain enum of the three results MarkerScreenshotStore.store returns.
 */
package ru.dalvitra.driverassistant.diagnostics

internal enum class MarkerScreenshotOutcome {
    Stored,
    AlreadyStored,
    CountLimitReached,
}
