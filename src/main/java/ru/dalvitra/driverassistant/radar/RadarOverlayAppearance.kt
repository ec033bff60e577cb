/*
 * Stores overlay styling and clamps it into usable ranges through normalized().
 */
package ru.dalvitra.driverassistant.radar

import kotlin.ranges.coerceIn

data class RadarOverlayAppearance(
    val sizeSp: Int = 20,
    val backgroundTransparency: Int = 20,
    val textColor: Int = 0xFFFFFFFF.toInt()
) {
    /**
     * Clamps size to 12–40 and transparency to 0–100, so a size of 50 becomes 40.
     */
    fun normalized(): RadarOverlayAppearance = copy(
        sizeSp = sizeSp.coerceIn(12, 40),
        backgroundTransparency = backgroundTransparency.coerceIn(0, 100),
        textColor = textColor.toInt().toUInt().toInt() or (0xFF shl 24).toInt()
    )
}
