package ru.dalvitra.driverassistant.parser

/**
 * Private to this file, so other parser files cannot refer to it.
 */
private enum class DriverAvailability {
    Online,
    Offline,
}
