/*
 * Snapshot, shift and month balances before and after one insurance edit.
 */
package ru.dalvitra.driverassistant.product

data class InsurancePreview(
    val source: ProductSnapshot,
    val before: Shift,
    val after: Shift,
    val beforeMonth: InsuranceMonth,
    val afterMonth: InsuranceMonth,
    val now: Long,
)
