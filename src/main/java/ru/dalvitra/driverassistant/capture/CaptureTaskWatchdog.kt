/*
 * Runs a task on the caller's thread while a single daemon scheduler thread arms a timeout for it.
 * If the timeout fires first, it marks the token and calls onTimeout on the scheduler thread, but
 * the task keeps running and is expected to check the token. If the task returns or throws first,
 * the pending timeout is cancelled.
 */
package ru.dalvitra.driverassistant.capture

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CaptureTaskWatchdog(
    private val timeoutMs: Long,
) {
    init {
        require(timeoutMs > 0) { "timeoutMs must be positive" }
    }

    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "azimut-capture-watchdog").apply { isDaemon = true }
    }

    fun run(
        onTimeout: (CaptureTaskToken) -> Unit,
        task: (CaptureTaskToken) -> Unit,
    ) {
        // Whichever of the timeout and the task finishes first wins; the other side does nothing.
        val completed = AtomicBoolean(false)
        val token = CaptureTaskToken()
        val scheduledTimeout: ScheduledFuture<*> = scheduler.schedule(
            {
                if (completed.compareAndSet(false, true)) {
                    token.markTimedOut()
                    onTimeout(token)
                }
            },
            timeoutMs,
            TimeUnit.MILLISECONDS,
        )
        try {
            task(token)
        } finally {
            if (completed.compareAndSet(false, true)) {
                // Interruption is not needed here because the callback would find completed
                // already set and do nothing.
                scheduledTimeout.cancel(false)
            }
        }
    }

    /**
     * After this, schedule rejects new timeouts, so run throws.
     */
    fun shutdownNow() {
        scheduler.shutdownNow()
    }
}
