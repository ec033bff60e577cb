/*
 * Holds one frame's observed screen signals together with the parser version.
 */
package ru.dalvitra.driverassistant.parser

data class ScreenSignalSnapshot(
    val parserVersion: String,
    val signals: List<ObservedScreenSignal>,
)
