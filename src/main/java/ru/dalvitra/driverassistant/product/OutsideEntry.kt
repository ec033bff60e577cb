/*
 * Tracks an incoming outside operation against the accepted one, if any.
 */
package ru.dalvitra.driverassistant.product

data class OutsideEntry(
    val incoming: OutsideOperation,
    val accepted: OutsideOperation? = null,
    val acceptedShiftId: String? = null,
) {
    init {
        // A shift id requires an accepted operation from the same source.
        require(acceptedShiftId == null || accepted != null)
        require(accepted == null || accepted.source == incoming.source)
    }

    /**
     * True when nothing is accepted or the accepted operation differs from incoming by equals.
     */
    val pending: Boolean get() = incoming != accepted
}
