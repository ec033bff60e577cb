/*
 * Holds an incoming order with its optional shift, its search, order and work durations in
 * milliseconds, and money amounts as nullable BigDecimal, plus a preliminary flag.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class OrderCardFinance(
    val order: IncomingOrder,
    val shift: Shift?,
    val searchMillis: Long?,
    val orderMillis: Long?,
    val workMillis: Long?,
    val onHand: BigDecimal?,
    val fuel: BigDecimal?,
    val maintenance: BigDecimal?,
    val rent: BigDecimal?,
    val insurance: BigDecimal?,
    val other: BigDecimal?,
    val unpaidTax: BigDecimal?,
    val clean: BigDecimal?,
    val preliminary: Boolean,
)
