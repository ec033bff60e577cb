/*
 * Marks an offer as partial or complete, with no level between.
 */
package ru.dalvitra.driverassistant.parser

enum class OfferCompleteness { Partial, Complete }
