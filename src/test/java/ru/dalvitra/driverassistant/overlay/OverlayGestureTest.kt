package ru.dalvitra.driverassistant.overlay

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayGestureTest {
    @Test
    fun tellsADragFromATap() {
        val gesture = OverlayGesture(touchSlop = 8)
        gesture.start(100f, 100f)
        assertFalse(gesture.move(104f, 103f))
        assertTrue(gesture.finish(103f, 100f))

        gesture.start(100f, 100f)
        assertTrue(gesture.move(130f, 100f))
        // Once a drag, coming back to the start does not make it a tap.
        assertTrue(gesture.move(100f, 100f))
        assertFalse(gesture.finish(100f, 100f))
    }
}
