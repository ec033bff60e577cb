/*
 * Two driver states that the parser distinguishes: online and offline.
 */
package ru.dalvitra.driverassistant.parser

internal enum class DriverAvailability {
    Online,
    Offline,
}
