/*
 * Holds a parsed radar result: its currency code and tariff list.
 */
package ru.dalvitra.driverassistant.radar

data class RadarData(val currency: String, val tariffs: List<RadarTariff>)
