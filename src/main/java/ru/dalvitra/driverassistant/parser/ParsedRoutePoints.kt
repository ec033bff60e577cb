package ru.dalvitra.driverassistant.parser

/**
 * Адреса подачи и назначения маршрута.
 */
data class ParsedRoutePoints(
    val pickupAddress: SourcedField<String>,
    val destinationAddress: SourcedField<String>,
)
