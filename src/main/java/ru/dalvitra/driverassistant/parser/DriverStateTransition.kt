/*
 * Three observed driver transitions; completion is only ever observed as a candidate, not
 * confirmed.
 */
package ru.dalvitra.driverassistant.parser

enum class DriverStateTransition {
    WaitingObserved,
    RideObserved,
    CompletionCandidateObserved,
}
