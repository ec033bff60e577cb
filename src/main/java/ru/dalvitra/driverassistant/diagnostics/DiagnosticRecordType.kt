/*
 * Names the diagnostic record kinds and restores one from its stored name.
 */
package ru.dalvitra.driverassistant.diagnostics

enum class DiagnosticRecordType {
    AccessibilityEvent,
    ManualOfferMarker,
    CompletedTripMarker;

    companion object {
        /**
         * Null or unmatched names, compared case-sensitively, yield AccessibilityEvent.
         */
        fun fromStored(value: String?): DiagnosticRecordType =
            entries.firstOrNull { it.name == value } ?: AccessibilityEvent
    }
}
