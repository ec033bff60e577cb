/*
 * Lists three radar failure kinds: location, network and data.
 */
package ru.dalvitra.driverassistant.radar

enum class RadarFailure { LOCATION, NETWORK, DATA }
