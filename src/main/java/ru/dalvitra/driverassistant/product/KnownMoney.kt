/*
 * Pairs an optional money amount with a flag marking it incomplete.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class KnownMoney(val value: BigDecimal?, val incomplete: Boolean)
