package ru.dalvitra.driverassistant.overlay

internal object OverlayOpacity {
    /** The button never fades below this, so it stays visible. */
    private const val MIN_OPACITY = 0.2f

    /** NaN falls back to fully opaque. */
    fun clamp(value: Float): Float = if (value.isNaN()) 1f else value.coerceIn(MIN_OPACITY, 1f)

    /** NaN falls back to 0, so a position built from it stays finite. */
    fun clampFraction(value: Float): Float = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
}
