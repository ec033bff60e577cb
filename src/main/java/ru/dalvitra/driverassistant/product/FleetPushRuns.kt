/*
 * Tracks one current run by identity: begin replaces any earlier run, live is true only for that
 * exact instance, and stop or clear retire it.
 */
package ru.dalvitra.driverassistant.product

internal class FleetPushRuns {
    class Run internal constructor(val key: String)

    private var active: Run? = null

    @Synchronized
    fun begin(key: String): Run = Run(key).also { active = it }

    @Synchronized
    fun live(run: Run): Boolean = active === run

    @Synchronized
    fun stop(key: String) { if (active?.key == key) active = null }

    @Synchronized
    fun clear() { active = null }
}
