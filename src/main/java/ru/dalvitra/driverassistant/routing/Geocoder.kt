/*
 * Resolves an address to a point, with null meaning no usable result.
 */
package ru.dalvitra.driverassistant.routing

interface Geocoder { fun coordinates(address: String): GeoPoint? }
