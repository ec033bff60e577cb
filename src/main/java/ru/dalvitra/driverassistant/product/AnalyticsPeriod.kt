/*
 * Holds the from and until dates of an analytics period.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class AnalyticsPeriod(val from: LocalDate, val until: LocalDate)
