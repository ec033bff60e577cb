/*
 * Tells how a day's mileage was obtained; dayStatus treats TIME_ESTIMATE and API_ESTIMATE as
 * estimates.
 */
package ru.dalvitra.driverassistant.product

enum class DayMileageSource {
    ODOMETER,
    TIME_ESTIMATE,
    API_ESTIMATE,
    MANUAL,
    UNKNOWN,
}
