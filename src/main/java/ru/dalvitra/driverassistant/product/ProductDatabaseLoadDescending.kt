/*
 * Orders notices by updatedAt, newest first.
 */
package ru.dalvitra.driverassistant.product

import java.util.Comparator

// Сортировка по updatedAt: новее — выше.
class ProductDatabaseLoadDescending : Comparator<ProductNotice> {
    /**
     * The arguments are swapped, so updatedAt 5 against 3 gives a negative result and 5 sorts
     * first.
     */
    override fun compare(a: ProductNotice, b: ProductNotice): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
