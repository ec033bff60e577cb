/*
 * Closed set of lookup outcomes for an exhaustive when; only Success carries metrics.
 */
package ru.dalvitra.driverassistant.routing

sealed interface RouteLookupResult {
    data object Disabled : RouteLookupResult
    data object InvalidInput : RouteLookupResult
    data object Unavailable : RouteLookupResult
    data class Success(val metrics: RouteMetrics) : RouteLookupResult
}
