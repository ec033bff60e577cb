/*
 * Attaches a monotonic millisecond timestamp to one screen-signal snapshot.
 */
package ru.dalvitra.driverassistant.parser

data class TimedScreenSignalSnapshot(
    val monotonicTimestampMs: Long,
    val snapshot: ScreenSignalSnapshot,
)
