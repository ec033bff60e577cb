/*
 * Computes metrics between two points, and RouteLookup reports a null as Unavailable.
 */
package ru.dalvitra.driverassistant.routing

interface Router { fun route(from: GeoPoint, to: GeoPoint): RouteMetrics? }
