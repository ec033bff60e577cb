package ru.dalvitra.driverassistant.product

import java.util.Comparator

// При равенстве по предыдущему компаратору порядок задаётся по id.
class ProductDatabaseLoadThenBy(private val previous: Comparator<ProductNotice>) : Comparator<ProductNotice> {
    override fun compare(a: ProductNotice, b: ProductNotice): Int {
        val primary = previous.compare(a, b)
        // Ties under previous fall back to ascending id, so equal timestamps still get a fixed
        // order.
        return if (primary != 0) primary else compareValues(a.id, b.id)
    }
}
