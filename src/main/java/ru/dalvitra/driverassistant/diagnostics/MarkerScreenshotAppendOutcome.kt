/*
 * Closed set of results for appending a marker screenshot; the stop case carries a session stop
 * reason, the failure case a text reason, and the others carry no data.
 */
package ru.dalvitra.driverassistant.diagnostics

internal sealed interface MarkerScreenshotAppendOutcome {
    data object Inactive : MarkerScreenshotAppendOutcome

    data class Stopped(val reason: SessionStopReason) : MarkerScreenshotAppendOutcome

    data object Stored : MarkerScreenshotAppendOutcome

    data object AlreadyStored : MarkerScreenshotAppendOutcome

    data object CountLimitReached : MarkerScreenshotAppendOutcome

    data class Failed(val reason: String) : MarkerScreenshotAppendOutcome
}
