/*
 * Carries an optional JSON page, an optional etag and an unchanged flag.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

data class FleetPageResult(
    val value: JSONObject?,
    val etag: String? = null,
    val unchanged: Boolean = false
)
