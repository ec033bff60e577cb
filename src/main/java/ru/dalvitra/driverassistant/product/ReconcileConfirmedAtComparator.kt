/*
 * Orders JSON rows in ascending order of the number read from their confirmedAt field, so the
 * earliest comes first.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

internal class ReconcileConfirmedAtComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.number("confirmedAt"), b.number("confirmedAt"))
}
