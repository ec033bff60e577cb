/*
 * A one-way flag that the watchdog sets so a running task can poll whether it has timed out.
 */
package ru.dalvitra.driverassistant.capture

import java.util.concurrent.atomic.AtomicBoolean

class CaptureTaskToken {
    private val timedOut = AtomicBoolean(false)

    val isTimedOut: Boolean
        get() = timedOut.get()

    /**
     * Returns true only to the first caller that sets the flag.
     */
    internal fun markTimedOut(): Boolean = timedOut.compareAndSet(false, true)
}
