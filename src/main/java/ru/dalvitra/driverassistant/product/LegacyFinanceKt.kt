/*
 * Extensions pass a snapshot's orders and operations through its optional legacy finance index,
 * returning them unchanged when no index exists, and choose the local day an operation counts
 * toward.
 */
@file:JvmName("LegacyFinanceKt")

package ru.dalvitra.driverassistant.product

import java.time.LocalDate

fun ProductSnapshot.financialOrder(base: IncomingOrder): IncomingOrder? {
    val finance = legacyFinance ?: return base
    return finance.order(base)
}

fun ProductSnapshot.financialOperation(base: OutsideOperation): OutsideOperation? {
    val finance = legacyFinance ?: return base
    return finance.operation(base)
}

fun ProductSnapshot.financialDay(operation: OutsideOperation): LocalDate? {
    val currentZone = requireNotNull(config).zone
    val completedAt = legacyFinance?.let { finance ->
        operation.orderId?.let { orderId ->
            orders.singleOrNull { it.incoming.id == orderId && it.shiftId == null }
                ?.incoming
                ?.let { financialOrder(it) }
                ?.completedAt
        }
    }
    return completedAt?.let { OutsideOperations.today(it, currentZone) } ?: operation.localDay(currentZone)
}
