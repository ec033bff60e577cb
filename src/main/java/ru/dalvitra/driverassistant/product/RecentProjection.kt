/*
 * Memoizes values per Long key, keeping only the two most recently stored; lookups read the
 * volatile list without locking, and stores replace it under the lock.
 */
package ru.dalvitra.driverassistant.product

import kotlin.jvm.Volatile

internal class RecentProjection<T> {
    @Volatile private var entries: List<Pair<Long, T>> = emptyList()

    fun get(key: Long, calculate: () -> T): T {
        entries.firstOrNull { it.first == key }?.let { return it.second }
        // Computed without the lock; if another caller stored this key first, this result is
        // dropped.
        val created = calculate()
        return synchronized(this) {
            // Keep only the newest entry and the one before it
            entries.firstOrNull { it.first == key }?.second ?: created.also {
                entries = listOf(key to it) + entries.take(1)
            }
        }
    }
}
