/*
 * Reads the route string array from order JSON; a missing route gives an empty list.
 */
@file:JvmName("OrderCodecKt")

package ru.dalvitra.driverassistant.product

import org.json.JSONObject

fun JSONObject.route(): List<String> {
    val array = optJSONArray("route") ?: return emptyList()
    return List(array.length(), array::getString)
}
