/*
 * Builds fleet identifiers from digests of raw fleet ids. sourceId and key hash a raw id with a
 * fixed or binding prefix, while local re-digests an imported source id together with a binding.
 * For commissions, local derives the id from the order and a refund role rather than from the
 * commission's own hash.
 */
package ru.dalvitra.driverassistant.product

/** Keeps the server import key and the local storage key for one fleet fact separate. */
object FleetIdentity {
    fun sourceId(raw: String, kind: String = ""): String = "fleet:" + kind + AccountSnapshot.digest(raw)

    fun key(binding: String, raw: String): String = "$binding:${AccountSnapshot.digest(raw)}"

    fun local(binding: String, sourceId: String, orderSourceId: String? = null, operationKind: String? = null): String {
        val prefix = when {
            sourceId.startsWith("fleet:transaction:") -> "fleet:transaction:"
            sourceId.startsWith("fleet:commission:") -> "fleet:commission:"
            else -> "fleet:"
        }
        val raw = sourceId.removePrefix(prefix)
        require(raw.matches(Regex("[0-9a-f]{64}")))
        // Throws if orderSourceId is null or its hex part is malformed, and errors on any
        // operationKind other than the two refund kinds. Two commissions on the same order and
        // role map to one local id.
        val identity = if (prefix == "fleet:commission:") {
            val order = requireNotNull(orderSourceId).removePrefix("fleet:")
            require(order.matches(Regex("[0-9a-f]{64}")))
            val role = when (operationKind) {
                "service_refund" -> "aggregator"
                "park_refund" -> "park"
                else -> error("Unknown commission identity")
            }
            "$binding:$order:$role"
        } else "$binding:$raw"
        return prefix + AccountSnapshot.digest(identity)
    }
}
