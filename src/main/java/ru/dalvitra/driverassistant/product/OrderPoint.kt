/*
 * Validated order address with optional coordinates; any broken rule throws
 * IllegalArgumentException.
 */
package ru.dalvitra.driverassistant.product

data class OrderPoint(val address: String, val latitude: Double?, val longitude: Double?) {
    init {
        require(address.isNotBlank() && address.length <= 500 && address.none { it.code < 32 })
        // Coordinates come as a pair: both null or both set, never one alone.
        require((latitude == null) == (longitude == null))
        latitude?.let { require(it.isFinite() && it in -90.0..90.0) }
        longitude?.let { require(it.isFinite() && it in -180.0..180.0) }
    }

    /**
     * Keeps the address and coordinates out of logs.
     */
    override fun toString(): String = "OrderPoint(redacted)"
}
