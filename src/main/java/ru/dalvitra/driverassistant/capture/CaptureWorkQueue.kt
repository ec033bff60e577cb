/*
 * Runs submitted capture tasks one at a time on a single daemon thread with a bounded queue, and
 * counts every task that never runs. A task is dropped when the queue is full, or when its
 * executor is shut down while it is still queued. Either way, its onDropped callback runs and the
 * counter grows. recoverAfterTimeout swaps in a fresh executor, so a stuck task no longer blocks
 * later work.
 */
package ru.dalvitra.driverassistant.capture

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class CaptureWorkQueue(
    capacity: Int,
) {
    private val droppedTasks = AtomicLong(0)

    /**
     * Kept as a field so each replacement executor gets a queue of the same size.
     */
    private val queueCapacity = capacity

    private fun newExecutor(): ThreadPoolExecutor =
        ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(queueCapacity),
            { runnable -> Thread(runnable, "azimut-capture").apply { isDaemon = true } },
            { runnable, _ ->
                (runnable as? CaptureTask)?.onDropped?.invoke()
                // For example, with capacity 2, a fourth task submitted while the first is running
                // and two are queued ends up here. A submit after shutdown is also routed here
                // instead of throwing.
                recordDroppedTasks(1)
            },
        )

    /**
     * Volatile so that submit on any thread sees the executor that recoverAfterTimeout last
     * installed.
     */
    @Volatile
    private var executor: ThreadPoolExecutor = newExecutor()

    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    val droppedTaskCount: Long
        get() = droppedTasks.get()

    fun submit(onDropped: () -> Unit = {}, task: () -> Unit) {
        executor.execute(CaptureTask(onDropped = onDropped, task = task))
    }

    fun shutdownNow() {
        shutdown(executor)
    }

    @Synchronized
    fun recoverAfterTimeout() {
        val previous = executor
        executor = newExecutor()
        shutdown(previous)
    }

    private fun shutdown(target: ThreadPoolExecutor) {
        // shutdownNow interrupts the running task and returns only the still-queued tasks, so the
        // running one is not counted as dropped.
        val dropped = target.shutdownNow()
        dropped.forEach { runnable -> (runnable as? CaptureTask)?.onDropped?.invoke() }
        val droppedCount = dropped.size.toLong()
        if (droppedCount > 0) recordDroppedTasks(droppedCount)
    }

    private fun recordDroppedTasks(count: Long) {
        droppedTasks.addAndGet(count)
    }

    /**
     * Wraps each task so the rejection handler and shutdown can reach its onDropped callback.
     */
    private class CaptureTask(
        val onDropped: () -> Unit,
        private val task: () -> Unit,
    ) : Runnable {
        override fun run() {
            task()
        }
    }
}
