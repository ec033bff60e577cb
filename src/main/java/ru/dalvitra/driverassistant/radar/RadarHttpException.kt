/*
 * An IOException carrying the non-200 HTTP status of a radar request.
 */
package ru.dalvitra.driverassistant.radar

import java.io.IOException

class RadarHttpException(val status: Int) : IOException("Radar HTTP $status")
