package ru.dalvitra.driverassistant.product

/**
 * Every UnifiedDay reports this as formulaVersion, so changing it relabels all days.
 */
const val UNIFIED_DAY_FORMULA = "azimuth-day-v2"
