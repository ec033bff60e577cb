/*
 * Result of one reduce call: the next state plus the transitions it caused.
 */
package ru.dalvitra.driverassistant.parser

public data class DriverStateReduction(
    val state: DriverStateSnapshot,
    val transitions: List<DriverStateTransition>,
)
