package ru.dalvitra.driverassistant.overlay

import kotlin.math.hypot

/**
 * Tells a drag from a tap for a floating window: a pointer that travels farther than touchSlop from
 * where it went down is a drag for the rest of the gesture.
 */
class OverlayGesture(private val touchSlop: Int) {
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun start(x: Float, y: Float) {
        downX = x
        downY = y
        dragging = false
    }

    /** True once the gesture has become a drag; it then stays true until the next start. */
    fun move(x: Float, y: Float): Boolean {
        if (!dragging && beyondSlop(x, y)) dragging = true
        return dragging
    }

    /** True when the gesture was a tap: it never became a drag and ends within the slop. */
    fun finish(x: Float, y: Float): Boolean = !move(x, y)

    private fun beyondSlop(x: Float, y: Float): Boolean = hypot(x - downX, y - downY) > touchSlop
}
