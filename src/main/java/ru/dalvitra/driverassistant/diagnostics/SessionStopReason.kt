package ru.dalvitra.driverassistant.diagnostics

/** Why the controller ended a running session on its own. */
enum class SessionStopReason {
    StorageLimitReached,
}
