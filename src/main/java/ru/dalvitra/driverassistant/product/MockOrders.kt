/*
 * Builds a repeatable fake order for a shift, choosing among three value sets by trip count, so
 * trips 0, 3 and 6 get identical amounts.
 */
package ru.dalvitra.driverassistant.product

object MockOrders {
    fun next(shift: Shift, now: Long): IncomingOrder {
        val n = shift.trips.size
        val value = listOf(100_000L, 200_000L, 85_000L)[n % 3]
        return IncomingOrder("mock:${shift.id}:$n", 1, "mock", now, now, value, value / 5, value / 20, value / 25, listOf(10_000L, 15_000L, 7_000L)[n % 3], route = listOf("Тестовая точка A", "Тестовая точка B"))
    }
}
