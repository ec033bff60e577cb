/*
 * Insurance cost setting whose constructor rejects negative start times, unknown periods or
 * out-of-range amounts.
 */
package ru.dalvitra.driverassistant.product

data class InsuranceSetting(val effectiveAt: Long, val period: String, val amount: Long) {
    init { require(effectiveAt >= 0 && period in listOf("daily", "monthly") && amount in 0..100_000_000) }
}
