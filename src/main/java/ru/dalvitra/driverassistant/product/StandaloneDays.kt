package ru.dalvitra.driverassistant.product

/**
 * Being const, the string is inlined wherever it is used.
 */
const val DAY_FORMULA_VERSION = "azimuth-day-v1"
