/*
 * A plain Exception subclass with no message or cause.
 */
package ru.dalvitra.driverassistant.radar

internal class RadarLocationUnavailable : Exception()
