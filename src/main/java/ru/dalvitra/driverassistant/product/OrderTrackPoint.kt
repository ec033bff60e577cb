/*
 * Timestamped, validated location sample of an order, limited to three statuses.
 */
package ru.dalvitra.driverassistant.product

data class OrderTrackPoint(val latitude: Double, val longitude: Double, val at: Long, val status: String) {
    /**
     * Timestamp must be non-negative; any other status string throws.
     */
    init { require(latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0); require(at >= 0 && status in listOf("driving", "waiting", "transporting")) }
    override fun toString(): String = "OrderTrackPoint(redacted)"
}
