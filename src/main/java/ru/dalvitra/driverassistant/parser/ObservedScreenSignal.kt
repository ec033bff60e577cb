/*
 * Pairs a screen signal type with the set of source paths behind it.
 */
package ru.dalvitra.driverassistant.parser

public data class ObservedScreenSignal(
    val type: ScreenSignalType,
    val sourcePaths: Set<String>,
)
