/*
 * RouteLookup checks this switch first, and only AuthorizedTest lets a lookup proceed.
 */
package ru.dalvitra.driverassistant.routing

enum class ExternalRouteAccess { Disabled, AuthorizedTest }
