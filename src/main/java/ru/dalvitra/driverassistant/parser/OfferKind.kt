/*
 * Enumerates the two offer categories, Taxi and Delivery.
 */
package ru.dalvitra.driverassistant.parser

enum class OfferKind { Taxi, Delivery }
