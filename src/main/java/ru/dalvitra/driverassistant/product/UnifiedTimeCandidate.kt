/*
 * Optional time with its evidence and order ids, empty by default.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

data class UnifiedTimeCandidate(
    val at: Long?,
    val evidence: List<JSONObject> = emptyList(),
    val orderIds: List<String> = emptyList(),
)
