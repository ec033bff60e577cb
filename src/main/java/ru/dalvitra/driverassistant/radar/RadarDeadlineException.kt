/*
 * An IOException raised once the shared radar request deadline has passed.
 */
package ru.dalvitra.driverassistant.radar

import java.io.IOException

internal class RadarDeadlineException : IOException("Radar timeout")
