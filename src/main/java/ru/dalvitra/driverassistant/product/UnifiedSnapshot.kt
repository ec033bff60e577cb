/*
 * Wraps snapshot JSON text. Equality and hashing compare the raw string, while checkedRoot parses
 * the codec-decoded document, which is computed lazily once per instance.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

class UnifiedSnapshot internal constructor(
    internal val json: String,
    private val knownVersion: Int? = null,
) {
    // Read models interpret only the document returned by the codec's decode.
    private val checkedJson by lazy { UnifiedSnapshotCodec.decode(json).json }
    /**
     * Uses knownVersion when given; otherwise reads "version" from the raw JSON, and getInt throws
     * if it is missing.
     */
    internal val version by lazy { knownVersion ?: toJson().getInt("version") }
    internal val reads = UnifiedReadModels(this)

    internal fun checkedRoot(): JSONObject = JSONObject(checkedJson)

    internal fun toJson(): JSONObject = JSONObject(json)

    override fun equals(other: Any?): Boolean = other is UnifiedSnapshot && json == other.json

    override fun hashCode(): Int = json.hashCode()
}
