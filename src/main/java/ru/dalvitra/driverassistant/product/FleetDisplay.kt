/*
 * Holds the decoded cached details and commissions for one order revision.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class FleetDisplay(val revision: Long, val details: OrderDetails?, val commissions: Map<String, BigDecimal>?)
