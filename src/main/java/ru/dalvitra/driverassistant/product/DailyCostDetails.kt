/*
 * Three nullable text values for a day's costs: rent, insurance and previous.
 */
package ru.dalvitra.driverassistant.product

data class DailyCostDetails(
    val rent: String?,
    val insurance: String?,
    val previous: String?,
)
