/*
 * Time conflict for a shift, with an optional pause, serialized to JSON.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONException
import org.json.JSONObject

data class UnifiedTimeConflict(
    val kind: String,
    val shiftId: String,
    val pauseId: String? = null,
) {
    /**
     * A null pauseId is written as JSONObject.NULL, so the key stays present.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("shiftId", shiftId)
        .put("pauseId", pauseId ?: JSONObject.NULL)
}
