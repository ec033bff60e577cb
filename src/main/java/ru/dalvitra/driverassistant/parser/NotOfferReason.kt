package ru.dalvitra.driverassistant.parser

/** Why a screen was not classified as an offer. */
enum class NotOfferReason {
    /**
     * Kept apart from InsufficientEvidence so callers can tell the two cases.
     */
    ActionsMissing,
    InsufficientEvidence,
}
