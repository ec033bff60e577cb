/*
 * Orders JSON rows in ascending order of the number read from their revision field.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

internal class ReceiveRevisionComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.number("revision"), b.number("revision"))
}
