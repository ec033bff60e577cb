/*
 * Wraps another comparator. Only when that comparator reports a tie, it orders the two rows by
 * their id field, so equal keys still get a fixed order.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

internal class ReconcileIdTieBreakComparator<T>(
    private val comparator: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val ordered = comparator.compare(a, b)
        return if (ordered != 0) ordered else compareValues(a.id("id"), b.id("id"))
    }
}
