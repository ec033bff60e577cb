/*
 * Declares an empty internal class with no members or behavior.
 */
package ru.dalvitra.driverassistant.radar

internal class RadarClientExternalSyntheticBackportWithForwarding0 {
}
