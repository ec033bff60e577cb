package ru.dalvitra.driverassistant.overlay

/** A button's top-left offset in screen pixels. */
data class PixelOverlayPosition(
    val x: Int,
    val y: Int,
)
