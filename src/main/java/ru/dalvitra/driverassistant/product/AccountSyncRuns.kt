/*
 * Tracks at most one active run per id so that a superseded run can tell it is stale: begin
 * replaces any run for that id, and live and finish compare by reference.
 */
package ru.dalvitra.driverassistant.product

class AccountSyncRuns {
    class Run(val id: Int, val identity: Any)
    private val active = mutableMapOf<Int, Run>()

    @Synchronized
    fun begin(id: Int, identity: Any = id): Run = Run(id, identity).also { active[id] = it }

    @Synchronized
    fun live(run: Run): Boolean = active[run.id] === run

    @Synchronized
    fun stop(id: Int, identity: Any = id) {
        if (active[id]?.identity == identity) active.remove(id)
    }

    @Synchronized
    fun finish(run: Run): Boolean = live(run).also { current ->
        if (current) active.remove(run.id)
    }

    @Synchronized
    fun clear() {
        active.clear()
    }
}
