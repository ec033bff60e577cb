package ru.dalvitra.driverassistant.overlay

/**
 * A button position as fractions 0..1 of the distance it can travel on each axis, so it survives a
 * change of screen size.
 */
data class NormalizedOverlayPosition(
    val xFraction: Float,
    val yFraction: Float,
)
