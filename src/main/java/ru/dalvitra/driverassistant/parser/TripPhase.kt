package ru.dalvitra.driverassistant.parser

/**
 * Defines four trip phases; Unknown is declared first, so its ordinal is zero.
 */
enum class TripPhase {
    Unknown,
    Waiting,
    InRide,
    CompletionCandidate,
}
