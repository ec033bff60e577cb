package ru.dalvitra.driverassistant.diagnostics

/** Why a new session was refused. */
enum class SessionStartBlockReason {
    AlreadyActive,
    StorageLimitReached,
}
